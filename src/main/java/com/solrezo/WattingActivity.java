/*
 * Transparent, dimmed waiting screen that shows titleText and closes itself. Its worker polls
 * every 100 ms until nTimeout seconds have passed or it is stopped, then clears
 * CommonUtil.loadding and finishes. onStart and onStop set and clear CommonUtil.loadding, and
 * onStop also waits for the worker through Kill.
 */
package com.solrezo;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import cl.solrezo.net.R;

public class WattingActivity extends ThreadActivity{
	public static String titleText = "";
	public static int nTimeout = 0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	setTheme(R.style.Transparent);
    	setContentView(R.layout.activity_watting);
    	
    	TextView view = (TextView)this.findViewById(R.id.loadding_text);
    	if(view!=null){
    		view.setText(titleText);
    	}
    	
    	WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // 此值必须大于0.0f，否则黑影不出来     
        lp.dimAmount = 0.1f; // Dim屏幕亮度，0.0f为不变暗，1.0f为全黑 
        this.getWindow().setAttributes(lp); 
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	
    	CommonUtil.loadding = this;
    	// Runs Thread(), which closes this screen when nTimeout passes.
    	Start(0);
    }
	
	@Override  
    public void onStop() { 
		super.onStop();		
		this.Kill();
		CommonUtil.loadding = null;
	}
	
	@Override  
    public void onStart() { 
		super.onStart();
		CommonUtil.loadding = this;
	}
	
	@Override
	public int Thread() {
		
		// Read once, so changing nTimeout later does not extend this wait. nTimeout 5 ends after
		// just over 5000 ms, and 0 ends within about one 100 ms step.
		int nowTimeout = WattingActivity.nTimeout;
		long nStartTick = System.currentTimeMillis();		
		
		while(this.IsRunning()){
			long nowtick = System.currentTimeMillis();
			if(nowtick-nStartTick>(nowTimeout*1000))
			  break;
			SleepThread(100);
		}
		
		CommonUtil.loadding = null;
		finish();
		return 0;
	}
}
