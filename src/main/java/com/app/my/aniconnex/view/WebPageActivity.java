/*
 * Opens the URL stored in ObjectHolder in a WebView with JavaScript and plugins enabled. MyBrowser
 * keeps every followed link inside that same view. The back key steps through the WebView's
 * history before it leaves the activity. Pause and resume are passed on to the WebView.
 */
package com.app.my.aniconnex.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;

public class WebPageActivity extends ActionBarActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mWebView = (WebView) findViewById(R.id.web_page_web_view);
		mWebView.setWebViewClient(new MyBrowser());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// The URL must be put in ObjectHolder before this activity starts, because onCreate reads
		// it once.
		mWebView.loadUrl(ObjectHolder.getInstance().getURL());
	}

	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow closes the page, with no history walk.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onPause() {
		// The WebView is paused before super.onPause, the reverse of the order used in onResume.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while there is one, and only falls through to the normal
		// back action at the start of the history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
