/*
 * Displays a project page in a WebView, taking the page address from the launching Intent's
 * "webViewUrl" extra and the title from its "ProName" extra. Every link clicked inside the page
 * reloads that same address instead of navigating away. The back key walks WebView history before
 * closing the screen. The order button copies six doctor, hospital and project extras unchanged
 * from the incoming Intent into a new Intent for CheckDoctorTime, so the screen that launches this
 * one must supply them; any absent extra arrives there as null.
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

import com.landenia.jumeiyi.home.CheckDoctorTime;

/**
 * Shows one project page in a WebView. The order button passes the doctor, hospital and project extras of
 * the launching Intent on to CheckDoctorTime.
 */
public class ProjectWebView2 extends Activity implements View.OnClickListener{
	private WebView webView;
	private ImageView image;
	private TextView text;
	private Button order;
	/**
	 * Rebuilt each time the order button is pressed, so it carries nothing from one press to the
	 * next.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_griditem_click_layout);
		webView = (WebView) findViewById(R.id.home_griditem_webview);
		image = (ImageView) findViewById(R.id.home_griditem_back);
		text = (TextView) findViewById(R.id.home_griditem_text);
		order = (Button) findViewById(R.id.order);
		image.setOnClickListener(this);
		order.setOnClickListener(this);
		text.setText(getIntent().getStringExtra("ProName"));
		webView.loadUrl(getIntent().getStringExtra("webViewUrl"));

		//设置WebView属性，能够执行Javascript脚本
		WebSettings settings = webView.getSettings();
		settings.setSupportMultipleWindows(true); 
		settings.setSupportZoom(true); 
		settings.setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() { 
			@Override 
			//拦截网页里面的链接跳转，重新加载当前项目页面 
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					view.loadUrl(getIntent().getStringExtra("webViewUrl")); 
					return true; 
				} 
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back first steps through WebView history, and only when there is none does it close the
		// activity. Both paths return true, so the key event is consumed.
		if((keyCode == KeyEvent.KEYCODE_BACK)&&webView.canGoBack()){ 
			webView.goBack(); //goBack()表示返回WebView的上一页面  
			return true;  
			}else if(keyCode == KeyEvent.KEYCODE_BACK){  
				finish();
				return true;
			}  
		// Keys other than back keep the default Activity handling.
		return super.onKeyDown(keyCode, event);   
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_griditem_back:
			finish();
			break;
		case R.id.order:
			intent = new Intent(getBaseContext(), CheckDoctorTime.class);
			intent.putExtra("DoctorSno", getIntent().getStringExtra("DoctorSno"));
			intent.putExtra("ProName", getIntent().getStringExtra("ProName"));
			intent.putExtra("DoctorName", getIntent().getStringExtra("DoctorName"));
			intent.putExtra("HospitalName", getIntent().getStringExtra("HospitalName"));
			intent.putExtra("HospitalSno", getIntent().getStringExtra("HospitalSno"));
			intent.putExtra("ProductSno", getIntent().getStringExtra("ProductSno"));
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
}
