/*
 * Mutable per-group state in public fields: message count, last time and message, group id, icon
 * bitmap, two long tick values starting at 0, and a head image view.
 */
package cl.solrezo.net.bean;

import android.graphics.Bitmap;

import com.makeramen.roundedimageview.RoundedImageView;

public class GroupRefreshInfo {
	public int nAllCnt = 0;
	public String mStrLastTime = "";
	public String mStrLastMsg = "";
	public String mStrGid = "";
	public Bitmap groupico = null;
	public long nLastReadUserTick = 0;
	public long nLastGetImgTick = 0;
	public RoundedImageView iv_head;
}
