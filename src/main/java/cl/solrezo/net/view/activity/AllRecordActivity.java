/*
 * Screen that wires four group-control buttons to a POST setting a control mode for the currently
 * selected group, then stores the returned group state and reports success or failure. onClick
 * maps buttons 0 to 3 to the ty value, GroupCtrl sends it with GObject.gSelectGroup.gid, and
 * ShowGameDetail copies the reply's show field back into that same shared group object.
 */
package cl.solrezo.net.view.activity;

import android.os.Bundle;
import android.view.View;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.OpenGameRecordRet;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

public class AllRecordActivity  extends ThreadLoadActivity{
	 public String gameid="";	 
	 @Override
	 	public void onCreate(Bundle arg0) {
			// The layout is set before super.onCreate, so its views are already present while
			// super.onCreate runs.
			setContentView(R.layout.activity_gamedetail);
			
			super.onCreate(arg0);
		}
	@Override
	protected void initControl() {

	}

	@Override
	protected void initView() {
		
	}

	@Override
	protected void initData() {
		gameid=getIntent().getStringExtra("Game_ID");
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.img_back);
		// The group control buttons share activity_gamedetail, hidden there, and show on this
		// screen only.
		ShowView(R.id.ll_groupctrl,1);
		SetClickEvent(R.id.btn_groupctrl0);
		SetClickEvent(R.id.btn_groupctrl1);
		SetClickEvent(R.id.btn_groupctrl2);
		SetClickEvent(R.id.btn_groupctrl3);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_groupctrl1:
			GroupCtrl(1);
			break;
		case R.id.btn_groupctrl2:
			GroupCtrl(2);
			break;
		case R.id.btn_groupctrl3:
			GroupCtrl(3);
			break;
		case R.id.btn_groupctrl0:
			GroupCtrl(0);
			break;
		}
	}
	
	public void GroupCtrl(int ty) {
		HashMap<String,String> params=new HashMap<String,String>();
		// GObject.gSelectGroup must be set before this screen is used; pressing btn_groupctrl2,
		// for example, sends ty=2.
		params.put("gid", GObject.gSelectGroup.gid);
		params.put("ty", ty+"");
		HttpPost("/app/ctrlguser.php",params, new BaseJsonRes( ) {
			
			@Override
			public boolean onHttpRes(String ret) {
				OpenGameRecordRet obj=JSON.parseObject(ret, OpenGameRecordRet.class);
				AllRecordActivity.this.ShowGameDetail(obj);
				// Success only when the reply parsed and its ret is exactly 0; a null object or a
				// missing ret counts as failure.
				if(obj!=null && obj.ret!=null && obj.ret==0){
					ShowErrorInfo(obj,"设置成功");
				}else{
					ShowErrorInfo(obj,"设置失败");
				}
				return false;
			}
		});
	}
	
	public void ShowGameDetail(OpenGameRecordRet obj)
	{
		// 设置成功的应答带着群的新状态, 开红包时按它判断是否禁止游戏
		if(obj!=null && obj.show!=null){
			GObject.gSelectGroup.show=obj.show;
		}
	}


}
