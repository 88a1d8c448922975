/*
 * Single-method callback that receives an int size and a file name.
 */
package cl.solrezo.net.lame;

/**
 * 录音完成回调
 * 
 */

public interface MediaRecorderListener {
	void onRecorderFinish(int size,String filename);
    
}
