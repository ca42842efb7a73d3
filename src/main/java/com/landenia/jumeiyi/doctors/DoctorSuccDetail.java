/*
 * Shows one success case that arrives as a serializable map under the extra "successCase". Its
 * Title and Remark fill two text views, and PicSrc and PicSrc2 are loaded into two image views
 * through the shared ImageLoader with GlobalApplication.options. Tapping the back view closes the
 * screen, which is the only click this activity listens for.
 */
package com.landenia.jumeiyi.doctors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * 一个成功案例：标题、说明和术前术后两张图（DoctorDetailSucc 交来的 "successCase"）
 */
public class DoctorSuccDetail extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title bar is turned off
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_succ_detail);
		@SuppressWarnings("unchecked")
		Map<String, String> successCase = (Map<String, String>) getIntent().getSerializableExtra("successCase");
		((TextView) findViewById(R.id.title)).setText(successCase.get("Title"));
		((TextView) findViewById(R.id.content)).setText(successCase.get("Remark"));
		ImageLoader.getInstance().displayImage(successCase.get("PicSrc"), (ImageView) findViewById(R.id.image1), GlobalApplication.options);
		ImageLoader.getInstance().displayImage(successCase.get("PicSrc2"), (ImageView) findViewById(R.id.image2), GlobalApplication.options);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
