/*
 * Lists UserJfRecordItem records fetched from /app/getjflist.php in a pull-to-refresh list, under
 * a header row showing the logged-in user's avatar and myjf value. Pulling down or pressing reload
 * requests page 0, and pulling up requests the next page. Each successful reply is merged by jfid
 * into recordMapList, sorted, and copied into gameRecordList, which is the same list object
 * GameRecordAdapter reads. Tapping a row that has a game id opens GameDetailActivity, and
 * OnNotFindRecord swaps the list for a layout with a reload button.
 */
package cl.solrezo.net.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.GroupInfo;
import cl.solrezo.net.bean.UserJfRecordItem;
import cl.solrezo.net.bean.UserJfRecordRet;
import cl.solrezo.net.net.BaseJsonRes;
import cl.solrezo.net.view.activity.GameDetailActivity;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class JFChangeRecordActivity extends ThreadLoadActivity 
								implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView>{

	public PullToRefreshListView mPullRefreshListView;
	protected GameRecordAdapter mAdapter;

	GroupInfo group = null;
	protected ArrayList<UserJfRecordItem> gameRecordList;
	protected ILoadingLayout startLabels = null;
	protected ILoadingLayout endLabels = null;
	
	LinearLayout mNotFindLayout = null;
	/**
	 * When non-null, findViewById searches inside this view instead of the activity content;
	 * SetText sets it only for the length of one call.
	 */
	public View parentForFind = null;
	View listViewHead = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GROUP_ID is optional; without it group stays null.
		String sgroup = getIntent().getStringExtra("GROUP_ID");
		if( null != sgroup ){
			group = GObject.GroupInfos.get(sgroup);
		}
		setContentView(R.layout.activity_jfchangerecord);
		super.onCreate(savedInstanceState);
		initData();
		
		// The header is added as the list's first row, so each record row sits one position below
		// its adapter index; onItemClick therefore indexes by id, which the list reports as the
		// wrapped adapter's position.
		ListView listView = mPullRefreshListView.getRefreshableView();
		 listViewHead = View.inflate(getBaseContext(), R.layout.item_jfchangehead, null);
		ImageView iv_head =  (ImageView)listViewHead.findViewById(R.id.iv_myhead);
		if( iv_head != null ){
			CommonUtil.DisplayImageByUID(GObject.loginret.uid, iv_head);
		}
		TextView tv =  (TextView)listViewHead.findViewById(R.id.tv_myjfval);
		if( tv != null ){
			tv.setText(CommonUtil.GetMoneyFormat(GObject.loginret.myjf,false));
		}
	    listView.addHeaderView(listViewHead);
	    // A clickable header handles its own taps, so onItemClick is not reached for it and never
	    // receives the header's id.
	    listViewHead.setClickable(true);
	}

	@Override
	public void OnCreateAdapter() {
		// Listeners, labels and the not-found layout all hang on this view; if the layout lacks
		// it, the adapter is still created but nothing is attached.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		//设置mPullRefreshListView适配器
		gameRecordList = new ArrayList<UserJfRecordItem>();
		mAdapter = new GameRecordAdapter(this, gameRecordList);

		if (mPullRefreshListView != null) {
			
			//设置适配器
			mPullRefreshListView.setAdapter(mAdapter);
			//设置PullToRefresh下拉刷新监听器
			mPullRefreshListView.setOnRefreshListener(this);
			//获取mPullRefreshListView下拉刷新头文件
			startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
			//设置初始下拉刷新头显示字符
			startLabels.setPullLabel(getString(R.string.ptr_pull_to_refresh));
			startLabels
					.setReleaseLabel(getString(R.string.ptr_release_to_refresh));
			startLabels.setRefreshingLabel(getString(R.string.ptr_loading));
			//设置mPullRefreshListView上拉加载更多尾部内容
			endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
			//设置初始上拉加载更多尾部显示字符
			endLabels.setPullLabel(getString(R.string.ptr_pulldown_to_refresh));
			endLabels
					.setReleaseLabel(getString(R.string.ptr_releasedown_to_refresh));
			endLabels.setRefreshingLabel(getString(R.string.ptr_loading));
			//获取无数据页面布局
			mNotFindLayout = (LinearLayout) findViewById(R.id.not_findrecord_list);
			SetClickEvent(R.id.bnt_reload_record);
			//设置mPullRefreshListView条目点击事件
			mPullRefreshListView.setOnItemClickListener(this);
		}
	}
	@Override
	public View findViewById(int id) {
		// The activity-level result is replaced, not combined: with parentForFind set, an id that
		// exists only outside that view comes back as whatever parentForFind's own search returns.
		View v = super.findViewById(id);
		if( parentForFind != null ){
			v = parentForFind.findViewById(id);
		}
		return v;
	}
	public void SetText(View v,int cid, String text) {
		// Saving and restoring the previous value keeps an outer scope intact if calls nest.
		View oldParent = parentForFind;
		parentForFind = v;
		super.SetText(cid, text);
		parentForFind = oldParent;
	}
	@Override
	public void initView() {
		super.initView();
		SetClickEvent(R.id.img_gameback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_gameback:
			finish();
			break;
		case R.id.bnt_reload_record:
			// Undoes OnNotFindRecord's swap before loading page 0 again.
			mNotFindLayout.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			RefreshGameList(0);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	@Override
	protected void OnNotFindRecord(int nAcType) {
		if( mNotFindLayout != null && mPullRefreshListView != null ){
			mPullRefreshListView.setVisibility(View.GONE);
			mNotFindLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initData() {
		// Does nothing when the list view was not found.
		if( mPullRefreshListView != null ){
			mPullRefreshListView.setRefreshing(true);
			// setRefreshing only shows the header; the pull listener runs on a touch release
			RefreshGameList(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id comes from GameRecordAdapter.getItemId, i.e. the record's index. Rows whose gameid
		// has at most one character are made clickable in getView, so they normally don't arrive
		// here.
		UserJfRecordItem data = gameRecordList.get((int)id);
		if( data != null
				&& data.gameid != null && data.gameid.length() > 1
				) {
			CommonUtil.launchActivity(context, GameDetailActivity.class
					,new BasicNameValuePair("Game_ID",data.gameid)
					,new BasicNameValuePair("GROUP_ID","1")
					);
		}
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		if( mPullRefreshListView != null ){
			RefreshGameList(0);
		}
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if( mPullRefreshListView != null ){
			RefreshGameList(1);
		}
	}

	private UserJfRecordRet lastSearchRet = null;
	/**
	 * Next page number to send on a pull-up.
	 */
	private int nLastpageIndex = 0;
	/**
	 * Holds every record received so far, keyed by jfid as a string, across pages and refreshes. A
	 * later copy with the same jfid replaces the earlier one, and the map is never cleared, so a
	 * pull-down adds to the shown list rather than replacing it.
	 */
	HashMap<String,UserJfRecordItem> recordMapList = new HashMap<String,UserJfRecordItem>();
	
	/**
	 * Example: the first load sends p=0 and sets nLastpageIndex to 1. A pull-up then sends p=1 and
	 * moves the index to 2; if that reply fails or is empty, the index drops back to 1 so the same
	 * page is asked for again. A later pull-down sends p=0 and leaves the index unchanged.
	 */
	public void RefreshGameList(int nAcType){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pagesize",""+30);
		if( nAcType == 1 ){ // 从底部拖出
			params.put("p",""+(nLastpageIndex));
			nLastpageIndex ++;
		}else{
			params.put("p",""+0);
			if( nLastpageIndex == 0 ){
				nLastpageIndex = 1;
			}
		}

		getLoadingDialog("加载数据中...").show();
		HttpPost("/app/getjflist.php",params, new BaseJsonRes(JFChangeRecordActivity.this) {

			@Override
			public boolean onHttpRes(String json) {
				// Called first so the pull header or footer resets whatever the reply holds.
				mPullRefreshListView.onRefreshComplete();
				boolean bRet = false;

					lastSearchRet = JSON.parseObject(json, UserJfRecordRet.class);
					// Each failure branch undoes the pull-up increment before reporting. A null
					// parse or a null ret shows a tip, while a non-zero ret or an empty list goes
					// to onError.
					if( lastSearchRet == null ){
						if( nAcType == 1 ){ // 从底部拖出
							nLastpageIndex--;
						}
						ShowTip("读取失败，请重试");
					}else if (lastSearchRet.ret == null ) {
						if( nAcType == 1 ){ // 从底部拖出
							nLastpageIndex--;
						}
						ShowTip("读取失败，请重试");
					} else if (lastSearchRet.ret != null && lastSearchRet.ret != 0) {
						if( nAcType == 1 ){ // 从底部拖出
							nLastpageIndex--;
						}
						onError(lastSearchRet.error);
					} else if (lastSearchRet.list == null
							|| lastSearchRet.list.size() == 0) {
						if( nAcType == 1 ){ // 从底部拖出
							nLastpageIndex--;
						}
						onError("没有更多数据");
					} else {

						if (lastSearchRet.list != null
								&& lastSearchRet.list.size() > 0) {
							List<UserJfRecordItem> ls = lastSearchRet.list;
							for (int idx = 0; idx < ls.size(); idx++) {
								UserJfRecordItem item = ls.get(idx);
								recordMapList.put(""+item.jfid, item);
							}
							ArrayList<UserJfRecordItem> ls_swp = new ArrayList<UserJfRecordItem>();
							ls_swp.addAll(recordMapList.values());
							// Sorts by jfid descending, e.g. ids 5, 9, 7 become 9, 7, 5; a null
							// item or a null id compares as equal.
							Collections.sort(ls_swp, new Comparator<UserJfRecordItem>() {
								public int compare(UserJfRecordItem lhs,
										UserJfRecordItem rhs) {
									if (lhs == null || rhs == null) {
										return 0;
									}
									if (rhs.jfid == null || lhs.jfid == null) {
										return 0;
									}
									return rhs.jfid - lhs.jfid;
								}
							});
							// The list is cleared and refilled in place because the adapter holds
							// this same object; assigning a new list here would leave the adapter
							// showing the old one.
							synchronized (gameRecordList) {
								gameRecordList.clear();
								gameRecordList.addAll(ls_swp);
							}
							ls_swp.clear();
							mAdapter.notifyDataSetChanged();
							// Success passes null to onError, and only this branch returns true.
							onError(null);
							bRet = true;						
						} else {
							onError("没有更多数据");
						}
					}
				return bRet;
				
			}
		});
	}
	
	class GameRecordAdapter extends BaseAdapter {
		JFChangeRecordActivity ctx;
		public ArrayList<UserJfRecordItem> gameRecordList;

		public GameRecordAdapter(JFChangeRecordActivity ctx
				,ArrayList<UserJfRecordItem> gameRecordList ) {
			this.ctx = ctx;
			this.gameRecordList = gameRecordList;
		}

		@Override
		public int getCount() {
			return gameRecordList.size();
		}

		@Override
		public UserJfRecordItem getItem(int position) {
			if( position >= 0 && position < gameRecordList.size() ){
				return gameRecordList.get(position);
			}
			// Out-of-range positions get a blank item, so getView always has an object to read.
			return new UserJfRecordItem();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id that onItemClick uses to index gameRecordList.
			return position;
		}

		public void SetText(TextView v,String text){
			// Null text shows as empty and a missing view is skipped, so absent fields or layout
			// views don't throw.
			if( text == null ){
				text = "";
			}
			if( v != null ){
				v.setText(text);
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_jfchangeitem, parent, false);
			}
			// A recycled row keeps its holder in the tag, so the four lookups happen only once per
			// inflated view.
			GameViewHolder holder = (GameViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new GameViewHolder();
				convertView.setTag(holder);

				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_momeyval = (TextView) convertView
						.findViewById(R.id.tv_momeyval);
				holder.tv_timeval = (TextView) convertView
						.findViewById(R.id.tv_timeval);
				holder.tv_bestval = (TextView) convertView
						.findViewById(R.id.tv_bestval);
			}

			UserJfRecordItem data = getItem(position);
			// A transfer row needs injf and a touid longer than one character. A positive injf
			// labels it as coming from that user, and zero or negative as going to that user, with
			// the nickname from GObject.GetUsernickByUid.
			if( data.injf != null && data.touid != null && data.touid.length() > 1 ){
				if( data.injf > 0 ){
					SetText(holder.tv_name, data.tname + "(转自:"+GObject.GetUsernickByUid(data.touid)+")");
				}else{
					SetText(holder.tv_name, data.tname + "(转给:"+GObject.GetUsernickByUid(data.touid)+")");
				}
			}else{
				SetText(holder.tv_name, data.tname);
			}
			// Rows with a game id stay non-clickable so the list's item click fires and opens the
			// game; other rows are made clickable, which lets them consume the tap so onItemClick
			// never runs for them.
			if( data.gameid != null && data.gameid.length() > 1 ){
				holder.tv_bestval.setVisibility(View.VISIBLE);
				convertView.setClickable(false);
			}else{
				holder.tv_bestval.setVisibility(View.INVISIBLE);
				convertView.setClickable(true);
			}
			SetText(holder.tv_timeval, data.getTm());
			// injf may be null here; it goes to GetMoneyFormat as it is.
			SetText(holder.tv_momeyval, CommonUtil.GetMoneyFormat(data.injf,false));

			return convertView;
		}

		class GameViewHolder {
			public TextView tv_name;
			public TextView tv_momeyval;
			public TextView tv_timeval;
			public TextView tv_bestval;
		}
	}
}
