/*
 * Base screen built around a pull-to-refresh list. It sets the list layout, connects the list to
 * mAdapter and to itself as refresh listener, and sets the labels for pulling at both ends.
 * ThreadLoadActivity's onCreate runs first and calls OnCreateAdapter, so a subclass must build
 * mAdapter there. When a load finds nothing, OnNotFindRecord swaps the list for the no-record
 * panel. The reload button swaps it back and calls onPullDownToRefresh, which subclasses fill in.
 */
package com.solrezo;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cl.solrezo.net.R;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The content view is set in OnSetContentView, which ThreadActivity.onCreate calls before the init
 * hooks, so initViews and initEvents find the no-record panel and its reload button.
 */
public class PullToRefreshListActivity extends ThreadLoadActivity implements PullToRefreshBase.OnRefreshListener2<ListView>{
	private static final String TAG = "PullToRefreshListActivity";
	protected PullToRefreshListView mPullRefreshListView;
	protected ILoadingLayout startLabels=null;
	protected ILoadingLayout endLabels=null;
	/**
	 * A separate field that hides ThreadLoadActivity's field of the same name; it is filled in
	 * initViews and read by the overrides below.
	 */
	LinearLayout mNotFindLayout=null;


	@Override
	public void OnSetContentView() {		
		setContentView(R.layout.activity_listview);
		TryToGetListView();
	}
	
	@Override
	public void OnCreateAdapter() {
		
	}
	
	/**
	 * Fills mPullRefreshListView right after the layout is set. A layout without pull_refresh_list
	 * leaves it null and is reported, and each later use checks for null.
	 */
	public void TryToGetListView(){
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		if(mPullRefreshListView==null){			
			CommonUtil.ShowException(new Exception(TAG+" mPullRefreshListView==null error"));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mPullRefreshListView!=null){
			mPullRefreshListView.setAdapter(this.mAdapter);
			mPullRefreshListView.setOnRefreshListener(this);
			
			// The start proxy (true, false) sets the labels for pulling at the top; the end proxy
			// (false, true) sets those for pulling at the bottom.
			startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel(getString(R.string.ptr_pull_to_refresh));
			startLabels.setReleaseLabel(getString(R.string.ptr_release_to_refresh));
			startLabels.setRefreshingLabel(getString(R.string.ptr_loading));
				
			endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel(getString(R.string.ptr_pulldown_to_refresh));
			endLabels.setReleaseLabel(getString(R.string.ptr_releasedown_to_refresh));
			endLabels.setRefreshingLabel(getString(R.string.ptr_loading));
		}
		
	}

	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	
	@Override
	protected void initEvents() {
		
		super.initEvents();
		SetClickEvent(R.id.bnt_reload_record);
		
		
	}

	
	@Override
	protected void initViews() {
		
		super.initViews();
		mNotFindLayout = (LinearLayout) findViewById(R.id.not_findrecord_list);
		
	}
	
	@Override
	protected void OnNotFindRecord(int nAcType){
		// Overridden because the parent version reads its own, hidden mNotFindLayout. The parent's
		// DoRefreshTask calls this with 0 when a reply has fewer than 3 characters.
		if(mNotFindLayout!=null && mPullRefreshListView!=null){
			mPullRefreshListView.setVisibility(View.GONE);
			mNotFindLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
	
		switch(v.getId())
		{
		case R.id.bnt_reload_record:
			
			if(mNotFindLayout!=null && mPullRefreshListView!=null){
				mNotFindLayout.setVisibility(View.GONE);
				this.mPullRefreshListView.setVisibility(View.VISIBLE);
				// Shows the list refreshing and loads again: setRefreshing only shows the header, it
				// does not call the OnRefreshListener2 methods of this class.
				this.mPullRefreshListView.setRefreshing(false);
				onPullDownToRefresh(this.mPullRefreshListView);
			}
			
			break;
		default:
			super.onClick(v);
		}
		
	}
	
	
}
