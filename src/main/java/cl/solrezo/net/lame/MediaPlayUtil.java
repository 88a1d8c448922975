/*
 * Plays a short confirmation tone on the notification stream and releases the generator on the
 * main thread 400 ms later, after the 200 ms tone has ended; any failure is only logged.
 */
package cl.solrezo.net.lame;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.solrezo.CommonUtil;

/**
 * 提示音
 */
public class MediaPlayUtil {

	/**
	 * 抢到红包的提示音: 播放一声短的确认音; 出错也不抛出。
	 */
	public static void PlaySuccessSound() {
		try {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, 400);
		}
		catch(Exception evp){
			CommonUtil.ShowException(evp);
		}
	}
}
