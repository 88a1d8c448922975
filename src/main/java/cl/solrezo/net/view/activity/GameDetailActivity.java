/*
 * Shows the details of one red packet game: a header with the sender, state and amounts, and a
 * pull-to-refresh list of who claimed how much. A record can be handed in through the static
 * gOpenGameRet, and the game, group and sender ids come from the Intent extras. initData posts gid
 * and gameid to the server through RefreshGameList, and a reply with ret 0 goes to ShowGameDetail.
 * ShowGameDetail fills the header views found inside listViewHead and, once a finished game is
 * fully claimed, marks the largest claim with flag 100. It then copies the claims into
 * gameRecordList, which the inner adapter renders. Pulling down repeats the request, and the
 * overridden findViewById also searches the header and, during SetText, a given row view.
 */
package cl.solrezo.net.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.GameRecordItem;
import cl.solrezo.net.bean.OpenGameRecordRet;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameDetailActivity extends ThreadLoadActivity implements PullToRefreshBase.OnRefreshListener2<ListView> 
{
	/**
	 * Static handoff slot: a caller sets it before starting the activity, and onCreate moves it
	 * into opengameRet and resets it to null so the static does not keep holding the record.
	 */
	public static OpenGameRecordRet gOpenGameRet = null; 	//保存

	/**
	 * Record taken from gOpenGameRet; it is only checked in initData, where both outcomes still
	 * request fresh data.
	 */
	OpenGameRecordRet opengameRet;								
	
	/**
	 * Filled from the Intent extras Game_ID, GROUP_ID and User_ID in initData; gameid and gid are
	 * the request parameters, and fromuid picks the header avatar and nickname before the reply
	 * arrives.
	 */
	private String  gameid ="";
	private String  gid ="";	
	private String  fromuid ="";
	
	/**
	 * Header views, looked up inside listViewHead by initView or, if still null, by
	 * ShowGameDetail.
	 */
	ImageView iv_userhead = null;		// 头像
    TextView tv_gamestate;
    TextView tv_gameval;
    TextView tv_usernick;
    TextView tv_getvalue;
    
    
	protected OpenGameRecAdapter mAdapter;
//-----------------------------------------	
	protected ArrayList<GameRecordItem>  gameRecordList; 
    /**
     * Assigned only in OnCreateAdapter but dereferenced in onCreate after super.onCreate, so that
     * method has to have run by then.
     */
    public PullToRefreshListView mPullRefreshListView;
	
	
	protected ILoadingLayout startLabels = null;
	protected ILoadingLayout endLabels = null;
	LinearLayout mNotFindLayout = null;
	 
//-----------------------------------------
	private View listViewHead; 	//头view  	
    private  View listFooterView;
    /**
     * Extra search root for findViewById, set only while a SetText call is running.
     */
    public View parentForFind = null; //用于查找的父控件
    
	//主界面
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//取出外部传入的记录，并清空静态引用
		opengameRet = gOpenGameRet;
		gOpenGameRet = null;
		
		// Header and footer are inflated before setContentView and super.onCreate, so the
		// findViewById override can already find header ids during those calls.
		listViewHead = View.inflate(getBaseContext(), R.layout.item_gamedetailhead, null);
		listFooterView = View.inflate(getBaseContext(), R.layout.item_gamedetailfooter, null);
		
		//---------------------------
		setContentView(R.layout.activity_gamedetail);
		super.onCreate(savedInstanceState);
		//---------------------------
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// Adding the header to the inner ListView makes it scroll together with the claim rows.
		actualListView.addHeaderView(listViewHead);
		listViewHead.setClickable(true);
		actualListView.addFooterView(listFooterView);
	}
	
	@Override
	protected void initControl()
	{

	}

	@Override
	protected void initView()
	{
	   if(listViewHead != null)
	   {
           iv_userhead = (ImageView) listViewHead.findViewById(R.id.img_userhead);	     
       } 	   		
       // Each lookup runs only while the field is still null, so repeated calls keep the views
       // found first.
       if(tv_gamestate == null)
       {
    	   tv_gamestate = (TextView) listViewHead.findViewById(R.id.tv_gamestate);
       }
       if(tv_gameval == null)
       {
    	   tv_gameval = (TextView) listViewHead.findViewById(R.id.tv_gameval);
       }
       if(tv_usernick == null)
       {
    	   tv_usernick = (TextView) listViewHead.findViewById(R.id.tv_usernick);
       }
       
       if(tv_getvalue == null)
       {
    	   tv_getvalue = (TextView) listViewHead.findViewById(R.id.tv_getvalue);
       }
	}
	
	@Override
	public void OnCreateAdapter()
	{
		// The adapter is backed by gameRecordList itself, so ShowGameDetail updates the rows by
		// changing that list and calling notifyDataSetChanged.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		gameRecordList = new ArrayList<GameRecordItem>();
		mAdapter = new OpenGameRecAdapter(this, gameRecordList);
		
		//---------------------------
		if (mPullRefreshListView != null)
		{
			mPullRefreshListView.setAdapter(mAdapter);
			// With PULL_FROM_START only the pull-down gesture is enabled, so onPullDownToRefresh
			// is the only refresh path here.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			//注册监听器
			mPullRefreshListView.setOnRefreshListener(this); 
			startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel(getString(R.string.ptr_pull_to_refresh));
			startLabels.setReleaseLabel(getString(R.string.ptr_release_to_refresh));
			startLabels.setRefreshingLabel(getString(R.string.ptr_loading));

			endLabels = mPullRefreshListView.getLoadingLayoutProxy(	false, true);
			endLabels.setPullLabel(getString(R.string.ptr_pulldown_to_refresh));
			endLabels.setReleaseLabel(getString(R.string.ptr_releasedown_to_refresh));
			endLabels.setRefreshingLabel(getString(R.string.ptr_loading));
			
			// Empty-state layout with a reload button whose clicks are routed through
			// SetClickEvent.
			mNotFindLayout = (LinearLayout)findViewById(R.id.not_findrecord_list);
			SetClickEvent(R.id.bnt_reload_record);	//重新加载 按钮
			
			//利用该方法将ListView的ItemClick事件监听调用给父控件
			mPullRefreshListView.setOnItemClickListener(this);
		}
	}
	
	//------------------------------------------
	class OpenGameRecAdapter extends BaseAdapter
	{
		List<GameRecordItem> datals;
		protected Context context;

		public OpenGameRecAdapter(Context context, List<GameRecordItem> datals)
		{
			this.context = context;
			this.datals = datals;
		}

		@Override
		public int getCount()
		{
			return this.datals.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.datals.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused; a recycled convertView keeps its old views and only gets new text
			// and visibility below.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_gamerecord, parent, false);
			}

			GameDetailHolder holder = (GameDetailHolder) convertView.getTag();
			if (holder == null)
			{
				holder = new GameDetailHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_timeval = (TextView) convertView.findViewById(R.id.tv_timeval);
				holder.tv_momeyval = (TextView) convertView.findViewById(R.id.tv_momeyval);
				holder.tv_bestval = (TextView) convertView.findViewById(R.id.tv_bestval);
				holder.iv_bestimg = (ImageView) convertView.findViewById(R.id.iv_bestimg);
				holder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			}

			GameRecordItem data = datals.get(position);
			
			// The name comes from a lookup by uid, not from a field of the record.
			holder.tv_name.setText(GObject.GetUsernickByUid(data.uid));
			
			holder.tv_timeval.setText(data.getTm());
			holder.tv_momeyval.setText(CommonUtil.GetMoneyFormat(data.getval));
			CommonUtil.DisplayImageByUID(data.uid,holder.iv_userhead);
			
			// ShowGameDetail sets flag 100 on the largest claim. Both branches set visibility
			// explicitly so a recycled row never keeps a badge from another row. INVISIBLE keeps
			// the badge's space in the layout.
			if(data.flag == 100)
			{
				holder.tv_bestval.setVisibility(View.VISIBLE);
				holder.iv_bestimg.setVisibility(View.VISIBLE);
				
			}
			else
			{
				holder.tv_bestval.setVisibility(View.INVISIBLE);
				holder.iv_bestimg.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		class GameDetailHolder
		{
			public TextView tv_name; // 姓名
			public TextView tv_timeval; // 时间
			public TextView tv_momeyval; //金额
			public TextView tv_bestval; //手气最佳
			public ImageView iv_bestimg; //手气最佳
			public ImageView iv_userhead;		// 头像
		}
		
		/**
		 * Forwards to the activity's SetText so that lookups also search the given row view.
		 */
		public void SetText(View convertView, int ctrlid, String txt)
		{
			GameDetailActivity.this.SetText( convertView, ctrlid, txt);
		}
		
	}
	//------------------------------------------
	
	/**
	 * 重载此函数，使View创建时，可在其中找到View（从View的子控件中找）
	 */
	@Override
	public View findViewById(int ctrlid)
	{
		// Lookup order is the activity layout, then the header, then parentForFind. The first
		// non-null result wins, and null is returned if all three miss.
		View v = super.findViewById(ctrlid);
		if(v==null && listViewHead != null)
			v = listViewHead.findViewById(ctrlid);
		if(v==null && parentForFind != null)
			v = parentForFind.findViewById(ctrlid);
		return v;
	}
	
	//设置控件的内容
	public void SetText(View convertView, int id, String txt)
	{
		// parentForFind is swapped in only for the call to super.SetText and restored afterwards,
		// so a nested call leaves the outer root in place.
		View oldParent = parentForFind;
		parentForFind = convertView;
		super.SetText(id, txt);
		parentForFind = oldParent;
	}
	
	
	@Override
	protected void initData()
	{
		//通过 getIntent 获取 Intent, 通过 getStringExtra 获取之前设置的值
		gameid = getIntent().getStringExtra("Game_ID");
		gid = getIntent().getStringExtra("GROUP_ID");
		fromuid = getIntent().getStringExtra("User_ID");
		
		// The sender's avatar and nickname are shown at once when the extra is non-empty;
		// ShowGameDetail later redraws them from the reply's from field.
		if(fromuid != null && fromuid.length() > 0)
		{
			CommonUtil.DisplayImageByUID(fromuid, iv_userhead); //显示头像
			tv_usernick.setText(GObject.GetUsernickByUid(fromuid)); //显示昵称
		}
			
		//本地没有记录
		if(opengameRet == null || opengameRet.ls == null || opengameRet.ls.size() == 0)
		{
			//去读取
			RefreshGameList();
		}
		else
		{
			//去更新 
			RefreshGameList();
		}
	}

	@Override
	protected void setListener()
	{
		SetClickEvent(R.id.img_gameback);
	}
	
	//从服务器读取游戏记录
	public void RefreshGameList()
	{
		// The request body holds gid and gameid, and a loading dialog is shown before the post.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gid", gid);
		params.put("gameid", gameid);
		getLoadingDialog("加载数据中...").show();
		HttpPost("/app/getgame.php", params, new BaseJsonRes(this)
		{

			@Override
			public boolean onHttpRes(String json)
			{
				// The reply is parsed into OpenGameRecordRet. A null ret or any non-zero ret
				// closes the activity with a tip. With ret 0, a non-zero bok first stores the raw
				// json locally under gameid through MqttJni, and then the details are drawn.
				OpenGameRecordRet obj = JSON.parseObject(json,OpenGameRecordRet.class);
				if(obj.ret == null) //读取失败
				{
					GameDetailActivity.this.finish();
					ShowTip("读取失败，请重试");
				}
				else if (obj.ret != 0)
				{
					GameDetailActivity.this.finish();
					ShowErrorInfo(obj, "读取失败，请重试");
				}
				else
				{
					//游戏已结束时保存记录到本地
					if(obj.bok != null && obj.bok != 0)
						MqttJni.WriteGameRecord(GObject.getHandle(), gameid, json);
					
					onError(null);
					ShowGameDetail(obj);
				}
				return false;
			}
		});
	}
	
	//显示游戏信息
	//红包信息 手气最佳
	public void ShowGameDetail(OpenGameRecordRet obj)
	{
		//红包状态
		if(mPullRefreshListView!=null)
		   mPullRefreshListView.onRefreshComplete();
		
		//没有发包人时用 uid 代替
		if(obj.from == null && obj.uid != null)
			obj.from = obj.uid;
		
		// Header views are looked up again in case initView has not filled them.
		if(tv_gamestate == null)
		{
			tv_gamestate = (TextView) listViewHead.findViewById(R.id.tv_gamestate);
		}
	    if(tv_gameval == null)
	    {
	    	tv_gameval = (TextView) listViewHead.findViewById(R.id.tv_gameval);
	    }
	    if(tv_usernick == null)
	    {
	    	tv_usernick = (TextView) listViewHead.findViewById(R.id.tv_usernick);
	    }
	    if(tv_getvalue == null)
	    {
	    	tv_getvalue = (TextView) listViewHead.findViewById(R.id.tv_getvalue);
	    }
		
		//显示领了多少？
		if(obj.bok != null && obj.bok == 1)	//游戏结束
		{
		   // Only bok 1 with leftcnt 0 gets the elapsed-time text and the best-luck pick; bok 1
		   // with claims still left shows the timed-out text.
		   if(obj.leftcnt != null && obj.leftcnt == 0)//全部领完，手气最佳
		   {
			   //耗时 最后一个－第一个
			   GameRecordItem last = obj.ls.get(0);
			   // Index 0 is taken as the last claim and the final index as the first. Their time
			   // difference in milliseconds, divided by 1000, gives whole seconds.
			   GameRecordItem first = obj.ls.get(obj.ls.size()-1);
			   long nAllSec = 0; 
			   
               // A parse failure is swallowed and leaves nAllSec at 0, which prints as 0 seconds.
               try 
               {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    //毫秒ms
                    long diff = formatter.parse(last.tm).getTime() - formatter.parse(first.tm).getTime();       
                    nAllSec = diff / 1000;
                } 
                catch(Exception e) 
                { 

                }
               
                // The unit follows the range: under 60 prints seconds, under 3600 prints whole
                // minutes, anything else prints whole hours. For example, 90 s gives 90/60 = 1
                // minute, and 7300 s gives 7300/3600 = 2 hours.
                if(nAllSec < 60)
                	tv_gamestate.setText(nAllSec+"秒钟全部领完"); 
                else if(nAllSec < (60*60))
                	tv_gamestate.setText(nAllSec/60+"分钟全部领完");
                else
                	tv_gamestate.setText(nAllSec/3600+"小时全部领完");
                
                //计算出手气最佳
               int nCnt = obj.ls.size();
               // The strict greater-than keeps the earliest of equal maxima. For example, values
               // 5, 8, 8 flag index 1. If no value is above 0, index 0 is flagged.
               int nMaxIdx = 0;
               int nMaxValue = 0;
               for(int idx = 0; idx < nCnt; idx++)
               {
            	    GameRecordItem item = obj.ls.get(idx);
            	    if(item.getval > nMaxValue)
            	    {
            	    	nMaxValue = item.getval;
            	    	nMaxIdx = idx;
            	    }
               }
               
               //标记为手气最佳
               // This flag is what getView reads to show the best-luck badge.
               obj.ls.get(nMaxIdx).flag = 100;
		   }
		   else
		   {
			   // Reached when leftcnt is null or not zero.
			   tv_gamestate.setText("已超时关闭");
		   }
		}
		else if(GObject.isMyUid(obj.from))//未领完
		{
		  // The total count is claimed plus left. For example, 3 claimed with 2 left shows
		  // "已领取3/5". The claimed amount is gameMoney minus leftjf.
		  tv_gamestate.setText("已领取"+obj.ls.size() + "/" + (obj.leftcnt+obj.ls.size())+
				  ",共"+CommonUtil.GetMoneyFormat(obj.gameMoney-obj.leftjf,false)+
				  "/"+CommonUtil.GetMoneyFormat(obj.gameMoney,false));
		}
		else
		{
			// Viewers other than the sender see only the claimed/total count, without amounts.
			tv_gamestate.setText("已领取"+obj.ls.size() + "/" + (obj.leftcnt+obj.ls.size()));
		}

		//显示多少金额
		if(obj.bval == null || obj.bval.equals("-1"))
			tv_gameval.setText(CommonUtil.GetMoneyFormat(obj.gameMoney,false)+" - "+obj.gamebaval);
		else
			tv_gameval.setText(CommonUtil.GetMoneyFormat(obj.gameMoney,false));
		
		//显示多钱 (领了金额)
		if(obj.getval!=null && obj.getval>0)
		{
			tv_getvalue.setVisibility(View.VISIBLE);
			   //设置金币大小
			String alltext = CommonUtil.GetMoneyFormat(obj.getval,false)+" 金币";
			// The span covers the last three characters, the space and the two-character unit, so
			// in "X 金币" only " 金币" takes gametext_style.
			SpannableString showtext = new SpannableString(alltext);	
			showtext.setSpan(new TextAppearanceSpan(this, R.style.gametext_style), 
					alltext.length()-3, alltext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_getvalue.setText(showtext, TextView.BufferType.SPANNABLE);
		}
		else
		{
			// INVISIBLE hides a null or zero claim but keeps its space in the header.
			tv_getvalue.setVisibility(View.INVISIBLE);
		}
		
		// obj.from, filled from uid above when it is missing, picks the avatar and nickname.
		CommonUtil.DisplayImageByUID(obj.from,iv_userhead); //显示头像
		tv_usernick.setText(GObject.GetUsernickByUid(obj.from)); //显示昵称

		//红包领取列表
	   gameRecordList.clear();
	   // The list is replaced in place, so the adapter's reference stays valid, and the notify
	   // call redraws the rows.
	   gameRecordList.addAll(obj.ls);
	   mAdapter.notifyDataSetChanged();
	}
	

	
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.img_gameback: // 返回
			// After finishing, an open group chat is asked to refresh its message list after a
			// delay of 100.
			finish();

			//延迟刷新群聊消息列表
			if(GObject.gGroupChat != null)
				GObject.gGroupChat.RefreshMsgListPostDelay(100);
			break;

		default:
			break;
		}
	}
	

	/**
	 * 下拉刷新红包
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		if (mPullRefreshListView != null)
		{
			// The reply path calls onRefreshComplete in ShowGameDetail, which ends the pull
			// animation.
			RefreshGameList();
		}
	}

	/**
	 * 上拉不做处理
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
	}
	
}
