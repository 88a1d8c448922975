/*
 * Runs the screen for starting a game in a group. onCreate looks up the group by its GROUP_ID
 * extra before the layout is set. initData fills the tip texts and sets bInMinGame for group types
 * "2" and "3". onClick checks the amount and count, converts the amount to hundredths, and opens
 * CreateGamePayDialog, while afterTextChanged shows a live preview of the typed amount.
 */
package cl.solrezo.net.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.dialog.CreateGamePayDialog;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.math.BigDecimal;

public class CreateGameActivity extends ThreadLoadActivity implements TextWatcher{

	GroupInfo group=null;
	EditText et_gameval=null;
	View ll_leishulayout  = null;
	View tv_leishutip = null ; 
	/**
	 * bInMinGame is set in initData and read in onClick to skip the count check.
	 */
	boolean bInMinGame = false ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		String gid=this.getIntent().getStringExtra("GROUP_ID");
		// An unknown GROUP_ID leaves group null, and initData and onClick both dereference it.
		group=GObject.GroupInfos.get(gid);
		
		setContentView(R.layout.activity_creategame);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void initView() {
		super.initView();
		this.SetClickEvent(R.id.bnt_creategame);
		this.SetClickEvent(R.id.img_gameback);
		
		et_gameval = (EditText)findViewById(R.id.et_gameval) ; 
		ll_leishulayout  =  findViewById(R.id.ll_leishulayout);
		tv_leishutip =findViewById(R.id.tv_leishutip) ; 
		if(et_gameval!=null){
			et_gameval.addTextChangedListener(this);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_gameback:
			this.finish();
			break;
		case R.id.bnt_creategame:{
			String val=this.getInputText(R.id.et_gameval);
			String bval=this.getInputText(R.id.et_gamebval);  
			 
			if(val.length()==0){
				ShowTip("请先输入总金币数");
				break;
			}else{
				// A normal game needs a count; fixed-amount games skip that check and send "-1"
				// instead.
				if(!bInMinGame){
					if(bval.length()==0){
						ShowTip("请输入雷数");
						break;
					}
				}else{
					bval="-1" ;   //最大最小雷 是-1  
				}
			}
			
			// Amount is held in hundredths, read exactly from the text: "12.34" gives 1234, "0.29"
			// gives 29, and digits beyond two decimals are cut off.
			Long gameval = 0L;
			try{
				gameval=new BigDecimal(val).movePointRight(2).longValue();
			}
			catch(Exception evp){
				ShowTip("输入总金币数错误");
				break;
			}
			
			// The limits come from GObject.gSelectGroup, not from the group looked up in onCreate.
			if(gameval>GObject.gSelectGroup.max){
				ShowTip("输入总金币不能大于"+CommonUtil.GetMoneyFormat(GObject.gSelectGroup.max,false));
				break;
			}
			if(gameval<GObject.gSelectGroup.min){
				ShowTip("输入总金币不能小于"+CommonUtil.GetMoneyFormat(GObject.gSelectGroup.min,false));
				break;
			}
			// Converts back to a decimal string, so 1234 gives "12.34" and 500 gives "5.0".
			val=""+(gameval/100.0f);
			
			CreateGamePayDialog dlg=new CreateGamePayDialog(this,group.gid,GObject.loginret.uid,val,bval);
			// No break follows, so execution falls through into default and super.onClick also
			// runs.
			dlg.show();
			
		}
			
		default:
			super.onClick(v);
			break;
		}
		
	}
	@Override
	public void initData() {
		bInMinGame = false ; //默认为 不是 最小最大雷
		String gametip="金币范围"+CommonUtil.GetMoneyFormat(group.min,false)+"-"+CommonUtil.GetMoneyFormat(group.max,false)+
				"(倍率为:"+(double)group.dval/10+")";
		if(group.getTy().equals("2")){//ty =2 为最小接龙游戏 
			gametip="金币固定为:"+CommonUtil.GetMoneyFormat(group.min,false)+"(最小接龙)";
			bInMinGame = true ; 
			
		}else if(group.getTy().equals("3")){
			gametip="金币固定为:"+CommonUtil.GetMoneyFormat(group.min,false)+"(最大接龙)";
			bInMinGame = true ;   
		}
		
		// Hiding the count input matches onClick, which then sends "-1" as the count.
		if(bInMinGame){
			ll_leishulayout.setVisibility(View.GONE);
			tv_leishutip.setVisibility(View.GONE);
		}
		
		this.SetText(R.id.tv_gamevaltip, gametip);
		this.SetText(R.id.tv_allcnt, ""+group.allcnt);
		this.SetText(R.id.tv_allcnttip, "红包个数:"+group.allcnt);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void afterTextChanged(Editable s) {
		try{
			// Runs on every edit. Text that is not a number, including a cleared field, throws
			// here and goes to CommonUtil.ShowException, leaving the preview unchanged.
			long i= new BigDecimal(s.toString()).movePointRight(2).longValue() ; 
			// Digits beyond two decimals are cut off, so "3.456" gives 345 and then 3.45.
			double d=(double)i/100 ;
			SetText(R.id.tv_showgamevaltip, "\u00a5 "+ d + " 金币");
		}
		catch(Exception evp){
			CommonUtil.ShowException(evp);
		}
	}

}
