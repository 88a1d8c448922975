/*
 * Lists public notices from the server in a pull-to-refresh list and opens a tapped notice in
 * WebViewActivity with user placeholders filled in. A pull, the first load or the reload button
 * starts DoRefreshPubAdv, which posts to the notes endpoint on a background thread. It then hands
 * the JSON to ShowDataByXml on the UI thread. ShowPubAdvList copies the notes into dataList, which
 * PublicAdvAdapter reads, and also keeps them in the static gNodelist, so a resumed or new
 * instance shows the last list without reloading. When no notes arrive, the list is swapped for a
 * not-found panel until the reload button is tapped.
 */
package cl.solrezo.net.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.NoteItem;
import cl.solrezo.net.bean.PubAdvNodeRet;
import cl.solrezo.net.view.activity.WebViewActivity;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.message.BasicNameValuePair;

public class Fragment_Pubadv extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>{
	
	/**
	 * Shared by all instances; holds the last list passed to ShowPubAdvList, by reference.
	 */
	static List<NoteItem> gNodelist = new ArrayList<NoteItem>();
	
    public PullToRefreshListView mPullRefreshListView;
	protected ILoadingLayout startLabels = null;
	protected ILoadingLayout endLabels = null;
	LinearLayout mNotFindLayout = null;

	PublicAdvAdapter mAdapter = null;
	/**
	 * The adapter holds this same list object, so later updates change its contents in place
	 * (clear and addAll) rather than assigning a new list.
	 */
	ArrayList<NoteItem>  dataList = new ArrayList<NoteItem>();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		if (layout == null) {
			ctx = getActivity();
			layout = inflater.inflate(R.layout.fragment_pubadv,
					container,false);
			initViews();
			initData();
		} else {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}
		return layout;
	}

	
    public void OnCreateAdapter()
    {
		 mPullRefreshListView = (PullToRefreshListView)layout.findViewById(R.id.pull_refresh_list);
		 dataList = new ArrayList<NoteItem>();
		 // The adapter is built on the fresh dataList just assigned, so both refer to one list
		 // from here on.
		 mAdapter = new PublicAdvAdapter(this, dataList);

		// 绑定到listview
		if (mPullRefreshListView != null)
		{
			mPullRefreshListView.setAdapter(mAdapter);
			mPullRefreshListView.setOnRefreshListener(this);
			
			// The first proxy labels the top (pull-down) loading layout and the second labels the
			// bottom one.
			startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel(getString(R.string.ptr_pull_to_refresh));// 刚下拉时，显示的提示
			startLabels.setReleaseLabel(getString(R.string.ptr_release_to_refresh));// 下来达到一定距离时，显示的提示
			startLabels.setRefreshingLabel(getString(R.string.ptr_loading));// 刷新时
			
  
			
			endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel(getString(R.string.ptr_pulldown_to_refresh));// 刚下拉时，显示的提示
			endLabels.setReleaseLabel(getString(R.string.ptr_releasedown_to_refresh));// 下来达到一定距离时，显示的提示
			endLabels.setRefreshingLabel(getString(R.string.ptr_loading));// 刷新时

			mNotFindLayout = (LinearLayout)findViewById(R.id.not_findrecord_list);
			
			  //设置重新加载记录
		    SetClickEvent(R.id.bnt_reload_record);
		  //绑定单击事件
		    mPullRefreshListView.setOnItemClickListener(this);
		}
    }
    
    /**
     * Called when a load yields zero notes or a failed response. It hides the list and shows the
     * panel whose reload button reverses this.
     */
    protected void OnNotFindRecord(int nAcType)
	{
    	if (mNotFindLayout != null && mPullRefreshListView != null)
    	{
    	   mPullRefreshListView.setVisibility(View.GONE);
    	   mNotFindLayout.setVisibility(View.VISIBLE);
    	}
	}
	
	private void initViews() {		
		
		OnCreateAdapter();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Uses the cached gNodelist when it has entries, so resuming does not reload; only an empty
	 * cache starts a network load.
	 */
	public void refresh()
	{
		if (gNodelist.size() > 0)
		{
		    ShowPubAdvList(gNodelist);
		}
		else
		{
			 initData();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	private void initData() {
       
		// The isRefreshing check keeps a second load from starting while one is already running.
		if (mPullRefreshListView != null && !mPullRefreshListView.isRefreshing())
		{
			mPullRefreshListView.setRefreshing(true);
			// 这个版本的下拉刷新控件在setRefreshing时不回调监听, 由这里开始加载
			onPullDownToRefresh(mPullRefreshListView);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		     case R.id.bnt_reload_record:
		     {
			       if (mNotFindLayout != null && mPullRefreshListView != null)
			 	   {
		               mNotFindLayout	.setVisibility(View.GONE);
		               mPullRefreshListView.setVisibility(View.VISIBLE);
		               // Restores the list and then starts a new load directly, the same way
		               // initData does.
		               mPullRefreshListView.setRefreshing(false);
		               onPullDownToRefresh(mPullRefreshListView);
			 	   }    
		      }
		      break;			
		}
	}
	
	/**
	 * Replaces each #{...}# placeholder with the user's id, nickname or invite code, or with a
	 * fixed value. Matcher.quoteReplacement keeps a $ or \ in the user values from being read as a
	 * group reference. Example: "a?u=#{myuserid}#&s=#{softid}#" with uid 42 becomes
	 * "a?u=42&s=5001". Null or empty input gives "".
	 */
	public String GetReplaceInfo(String msg)
	{
		
		if (msg == null || msg.length() == 0) return "";
		
		msg  = msg.replaceAll("#\\{myuserid\\}#", Matcher.quoteReplacement(GObject.loginret.getUid()));
		msg  = msg.replaceAll("#\\{app\\}#","and");
		msg  = msg.replaceAll("#\\{softid\\}#", "5001");
		
		msg  = msg.replaceAll("#\\{mynickname\\}#", Matcher.quoteReplacement(GObject.loginret.getDname()));
		msg  = msg.replaceAll("#\\{myinvcode\\}#", Matcher.quoteReplacement(GObject.loginret.getInvcode()));
		
		
		return msg;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Uses id, the adapter's getItemId, which equals the row's index in dataList, so it still
		// matches when the list view counts header rows in position.
		NoteItem pubinfo = dataList.get((int)id);
		if (pubinfo != null) {
			String url = pubinfo.getUrl();
			String msg = pubinfo.getMsg();
			String title = pubinfo.getTitle();
			
			msg = GetReplaceInfo(msg);
			title = GetReplaceInfo(title);
			url  = GetReplaceInfo(url);
			
			CommonUtil.launchActivity(ctx,WebViewActivity.class, 
					new BasicNameValuePair("Title", title),
					new BasicNameValuePair("URL", url),
					new BasicNameValuePair("data", msg));
		}
	}
    
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (mPullRefreshListView != null)
		{
		      // Creates a new task per request, since an AsyncTask can be executed only once.
		      DoRefreshPubAdv task = new  DoRefreshPubAdv(0,mPullRefreshListView);
			  task.execute("down");		
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}
	  public String onSearchRecord(int type) 
	  {
		  // Posts to the notes endpoint with an empty body; the type argument is not sent.
		  String xml = MqttJni.HttpPost( "/app/getnotes.php?type=and", "",0);
		  return xml;
	  }
	  
	   public int ShowDataByXml(String json,int ty)
	    {
	    	
		   // A null parse result or a non-zero ret shows a tip and returns 0, which the caller
		   // treats as no records.
		   PubAdvNodeRet obj = JSON.parseObject(json,PubAdvNodeRet.class);
		   if (obj == null || obj.getRet() != 0) {
		  		ShowTip("刷新失败");
		  		return 0;
		  	}
		   
		   return ShowPubAdvList(obj.getNotes());
	   }
	   
	   public int ShowPubAdvList(List<NoteItem> notelist)
	   {
		   dataList.clear();
	   	   dataList.addAll(notelist);
	   	   
		   // Keeps the caller's list as the shared cache; when refresh passes gNodelist itself,
		   // this reassigns the same list.
		   gNodelist = notelist;
	   	   if (mAdapter != null)
	   	   {
	            mAdapter.notifyDataSetChanged();
	   	   }
	   	   
	   	   return dataList.size();
	   }
     
	  class DoRefreshPubAdv extends AsyncTask<String, String, String> {
			int nAcType = 0;	
			PullToRefreshBase<?> view;

			public  DoRefreshPubAdv(int ty ,PullToRefreshBase<?> pullview) {
				view = pullview;
				SetType(ty);
			}
			
			public void SetType(int ty)
			{
				nAcType = ty;
			}

			@Override
			protected String doInBackground(String... params) {
				String xml = "";
				try {
					xml = onSearchRecord(nAcType);
				} catch (Exception evp) {
					CommonUtil.ShowException(evp);
				}
				return xml;
			}

			@Override
			protected void onPostExecute(String xml) {
				// An empty result skips parsing and the not-found panel, but onRefreshComplete
				// still runs, so the spinner always stops.
				if (xml != null && xml.length() > 0) {
				try{
					int nRecCound = ShowDataByXml(xml,nAcType);
					if (nRecCound <= 0)
					{
						OnNotFindRecord(nAcType);
					}
					Log.i("DoRefreshTask", "new record list records=" + nRecCound);
			      }catch (Exception evp) {
					
					CommonUtil.ShowException(evp);
					
				}
				}
				//结束刷新状态..
				view.onRefreshComplete();	
			}
    }
	  
	  
	  
	  class PublicAdvAdapter extends BaseAdapter { // 适配器
			public ArrayList<NoteItem> datals;
			Fragment_Pubadv ctx;

			public PublicAdvAdapter(Fragment_Pubadv ctx,
					ArrayList<NoteItem> datals) {
				this.ctx = ctx;
				this.datals = datals;
			}

			@Override
			public int getCount() {
				return datals.size();
			}

			@Override
			public NoteItem getItem(int position) {
				// Out-of-range positions get an empty NoteItem, so getView never reads fields from
				// null.
				if (position >= 0 && position < datals.size()) {
					return datals.get(position);
				} else {
					return new NoteItem();
				}
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			class PublicAdvViewHolder
			  {
			    RoundedImageView  svr_image;
				TextView tv_name;
				TextView  tv_lasttimetip;
				TextView  tv_phonenum;
			  }
			
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				if (convertView == null) {
					convertView = (LayoutInflater.from(ctx.getActivity())).inflate(R.layout.item_pubadv, parent,false);
				}
				
				// A freshly inflated row has no tag, so its holder is made and its views are found
				// once; recycled rows reuse the stored holder.
				PublicAdvViewHolder holder = (PublicAdvViewHolder)convertView.getTag();			
				final  NoteItem data = getItem(position);
				
				if (holder == null)
				{
					holder = new PublicAdvViewHolder();
					convertView.setTag(holder);
	                holder.svr_image = (RoundedImageView)convertView.findViewById(R.id.svr_image);
					holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
					holder.tv_phonenum = (TextView)convertView.findViewById(R.id.tv_phonenum);
					holder.tv_lasttimetip= (TextView)convertView.findViewById(R.id.tv_lasttimetip);
				}
				  // 设置头像
	 	         if (holder.svr_image!= null)
	 	         {
	 	        	 CommonUtil.DisplayImage(data.getImg(), holder.svr_image);
	 	         }
				
				if (holder.tv_name != null)
				{
					holder.tv_name.setText(data.getTitle());
				}
				
				if (holder.tv_lasttimetip != null)
				{
					holder.tv_lasttimetip.setText(data.getAddtm());
				}
				
				if (holder.tv_phonenum != null)
				{
					// Every row shows the same fixed hint text, whatever the note holds.
					holder.tv_phonenum.setText("单击查看详情");
				}
				
				return convertView;
			}

		
	 }

	 

	  
}
