/*
 * Static wrappers that pass MP3 encoder setup, encoding, flushing and shutdown straight to native
 * MqttJni calls, keeping no state on the Java side.
 */
package cl.solrezo.net.lame;

import com.solrezo.MqttJni;

/**
 * LAME接口
 * 
 */

public class SimpleLame {

    /*
	  Functions to encode to mp3.
 	*/

    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        init(inSampleRate, outChannel, outSampleRate, outBitrate, 7);
    }

    public static void init(int inSampleRate, int outChannel,
                                  int outSampleRate, int outBitrate, int quality)
    {
        // The native call takes the channel count after the bitrate, unlike this method's
        // parameter order.
        MqttJni.Mp3Init(inSampleRate, outSampleRate, outBitrate, outChannel, quality);
    }


    public static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf) {
		return MqttJni.Mp3Encode(buffer_l, buffer_r, samples, mp3buf);

	}

    public static int flush(byte[] mp3buf) {
        return MqttJni.Mp3Flush(mp3buf);
    }

    public static void close() {
        MqttJni.Mp3Close();
    }

}
