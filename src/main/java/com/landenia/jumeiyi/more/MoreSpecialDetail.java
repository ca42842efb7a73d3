/*
 * Shows a web page in a WebView, loading the URL passed in the "webViewUrl" intent extra. Links
 * tapped inside the page open in the same WebView, so pressing Back first steps back through the
 * page history and closes the screen only when no history is left. The back image always closes
 * the screen.
 */
package com.landenia.jumeiyi.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;

//应用详情
public class MoreSpecialDetail extends Activity implements View.OnClickListener{
    private WebView webView;
    private ImageView image;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_special_detail_layout);
        webView=(WebView)findViewById(R.id.home_griditem_webview);
        image=(ImageView)findViewById(R.id.home_griditem_back);

        text=(TextView)findViewById(R.id.home_griditem_text);
        image.setOnClickListener(this);

        webView.loadUrl(getIntent().getStringExtra("webViewUrl"));
        WebSettings ws=webView.getSettings();
        ws.setSupportMultipleWindows(true);
        ws.setSupportZoom(true);
        ws.setJavaScriptEnabled(true);
        // Returning true after loading the URL in the same view keeps navigation inside this
        // screen instead of handing the link to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed either way: it goes back one page if there is history, otherwise it
        // finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                finish();
            }
            return true;
        }
        // Any other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_griditem_back:
                finish();
                break;
            default:
                break;
        }
    }
}
