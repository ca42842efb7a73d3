/*
 * Shows a web page named by the intent extras "Title" and "webViewUrl" under a header. The back
 * image closes the screen and the order button opens DoctorExpert.
 */
package com.landenia.jumeiyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.doctors.DoctorExpert;

public class ProjectWebView extends Activity implements View.OnClickListener{

	private WebView webView;
	private ImageView image;
	private TextView text;
	private Button order;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_griditem_click_layout);
		webView=(WebView) findViewById(R.id.home_griditem_webview);
		image=(ImageView) findViewById(R.id.home_griditem_back);
		text=(TextView) findViewById(R.id.home_griditem_text);
		order=(Button) findViewById(R.id.order);
		image.setOnClickListener(this);
		order.setOnClickListener(this);
		text.setText(getIntent().getStringExtra("Title"));
		webView.loadUrl(getIntent().getStringExtra("webViewUrl"));
		WebSettings settings=webView.getSettings();
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		// Every link click reloads the starting webViewUrl instead of the clicked url. Returning
		// true stops the WebView from loading the clicked page itself, so browsing stays on the
		// first page.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(getIntent().getStringExtra("webViewUrl"));
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and closes the screen only when there is
		// none. The key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();//返回上一页面  
			} else {
				finish();
			}
			return true;  
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. The back image closes the screen, and the order button starts
		// DoctorExpert from the base context.
		switch (v.getId()){
			case R.id.home_griditem_back:
				finish();
				break;
			case R.id.order:
				intent=new Intent(getBaseContext(),DoctorExpert.class);
				startActivity(intent);
				break;
		}
	}
}
