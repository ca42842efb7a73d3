/*
 * Shows the image named by the PicSrc intent extra through Universal Image Loader, using the
 * shared GlobalApplication.options, and closes when the surrounding layout is tapped.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomerLogBigImage extends Activity  {
	
	private LinearLayout window;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.customer_log_big_image);
		
		image=(ImageView) findViewById(R.id.image);
		window=(LinearLayout) findViewById(R.id.window);
		
		window.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// displayImage loads the image asynchronously, so the picture may appear after onCreate
		// has returned.
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("PicSrc"), this.image, GlobalApplication.options);
	}


}
