/*
 * Shows one image, loaded by the image loader with the app's shared display options, and closes
 * when the image is tapped. The image address comes from one of the "url", "url1" or "url2" intent
 * extras, read again each time the screen resumes.
 */
package com.landenia.jumeiyi.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看图片预览页
 */
public class ImagePreview extends Activity implements View.OnClickListener {
	private ImageView iv_preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepreview);
		iv_preview = (ImageView) findViewById(R.id.iv_preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 初始化图片
		String url = getIntent().getStringExtra("url");
		String url1 = getIntent().getStringExtra("url1");
		String url2 = getIntent().getStringExtra("url2");
        // Exactly one of the three extras must be set. If none is set, or more than one, no image
        // is loaded and the view keeps whatever the layout shows.
        if(url != null && url1 == null && url2 == null) {
            ImageLoader.getInstance().displayImage(url,iv_preview, GlobalApplication.options);
        }else if (url == null && url1 != null && url2 == null) {
            ImageLoader.getInstance().displayImage(url1,iv_preview, GlobalApplication.options);
        }else if(url == null && url1 == null && url2 != null) {
            ImageLoader.getInstance().displayImage(url2,iv_preview, GlobalApplication.options);
        }
		// 关闭预览页
		iv_preview.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_preview:
			finish();
			break;
		default:
			break;
		}
	}
}
