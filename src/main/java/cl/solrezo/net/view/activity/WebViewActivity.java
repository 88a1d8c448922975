/*
 * Web page screen: the title comes from the Title extra. initData opens the URL extra through
 * OpenUrl or, when that is empty, renders the data extra as HTML against strBaseUrl.
 */
package cl.solrezo.net.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cl.solrezo.net.R;

import com.solrezo.ThreadLoadActivity;

/**
 * 网页: 标题(Title)、地址(URL)或没有地址时直接显示的内容(data)。
 * 完整的http地址直接打开, 相对地址按strBaseUrl打开程序自带的页面。
 */
public class WebViewActivity extends ThreadLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_webview);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initControl() {
		SetTitle(getIntent().getStringExtra("Title"));
		ShowView(R.id.img_back, 1);
	}

	@Override
	protected void initData() {
		String url = getIntent().getStringExtra("URL");
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// An absolute address needs no base, so strBaseUrl is emptied before OpenUrl. The
				// field stays empty for the rest of this screen's life.
				strBaseUrl = "";
			}
			OpenUrl(R.id.wv_content, null, url);
		} else {
			String data = getIntent().getStringExtra("data");
			WebView wv = (WebView) findViewById(R.id.wv_content);
			// A missing data extra renders an empty page instead of passing null.
			wv.loadDataWithBaseURL(strBaseUrl, data == null ? "" : data, "text/html", "utf-8", null);
		}
	}

	@Override
	protected void setListener() {
		SetClickEvent(R.id.img_back);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else {
			super.onClick(v);
		}
	}
}
