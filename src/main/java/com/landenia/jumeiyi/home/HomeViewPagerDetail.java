/*
 * Shows a web page, taken from the launching Intent's "url" extra, in a full-screen WebView with
 * zoom and JavaScript on, keeps followed links inside that view, and lets the Back key walk the
 * page history before closing the screen.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;

/**
 * 首页广告滚播 点击采取网页形式跳转
 */
public class HomeViewPagerDetail extends Activity implements OnClickListener{
	private WebView webView;
	private Button talk;
	private Intent intent;
	private ImageView image;
	private TextView text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.home_viewpager_detail);

		webView=(WebView) findViewById(R.id.home_griditem_webview);
		image=(ImageView) findViewById(R.id.home_griditem_back);
		text=(TextView)findViewById(R.id.home_griditem_text);//标题栏文字 
		
		//监听
		image.setOnClickListener(this);
		webView.loadUrl(getIntent().getStringExtra("url"));
		WebSettings webSettings=webView.getSettings();
		//设置支持多窗口
		webSettings.setSupportMultipleWindows(true);
		//设置支持缩放
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		// Loading the URL in the same view and returning true keeps navigation inside this WebView
		// instead of opening another app.
		webView.setWebViewClient(new WebViewClient(){//使网页不调用系统浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		}); 

	}
	//监听手机按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=false;
		// Back steps through the page history and closes the activity only when there is no
		// earlier page; either way the key is consumed by returning true, while other keys get
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(webView.canGoBack()){//判断webview是否有前一网页
				webView.goBack();//返回前一个页面
			}else{
				finish();
			}
			b=true;
		}else{
			b=super.onKeyDown(keyCode, event);
		}
		return b;
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// The on-screen back image closes the page at once, ignoring the WebView history.
		case R.id.home_griditem_back:
			finish();
			break;	
		}
	}

}
