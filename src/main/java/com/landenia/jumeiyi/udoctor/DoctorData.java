/*
 * Shows the doctor's own profile screen and routes its three controls: back closes it, edit opens
 * DoctorDataEdit, and setting opens DoctorDataSetting. onCreate only binds these views and sets
 * the click listener on each.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.landenia.jumeiyi.R;

import java.util.List;
import java.util.Map;

/**
 * 显示医生自己的资料
 */
public class DoctorData extends Activity implements View.OnClickListener {
	//组件
	private ImageView back;
	private LinearLayout edit, setting;

	private Handler handler;
	private String stringResult;
	private List<Map<String, String>> listData;

	private Intent intent;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_data);
		
		back = (ImageView) findViewById(R.id.back);
		edit = (LinearLayout) findViewById(R.id.edit);
		setting = (LinearLayout) findViewById(R.id.setting);
	
		back.setOnClickListener(this);
		edit.setOnClickListener(this);
		setting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Edit and setting each start a new activity and leave this screen on the back stack; only
		// back finishes it.
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.edit:
				intent = new Intent(getBaseContext(), DoctorDataEdit.class);
				startActivity(intent);
				break;
			case R.id.setting:
				intent = new Intent(getBaseContext(), DoctorDataSetting.class);
				startActivity(intent);
				break;
		}
	}		
}
