/*
 * Lists every success case from a JSON page object passed in the "successData" extra and opens
 * DoctorSuccDetail for the tapped case. onCreate turns the successCaseData array into six-key
 * string maps and then sets DoctorDetailSuccListAdapter, after the parsing block. onItemClick
 * looks up the tapped map by position and passes it on.
 */
package com.landenia.jumeiyi.doctors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorDetailSuccListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDetailSucc extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Intent intent;
	private JSONObject object;

	/**
	 * Maps are kept in array order. The list has no header, so a row position indexes this list
	 * directly.
	 */
	private List<Map<String, String>> successData;
	private JSONArray successCaseData;
	private DoctorDetailSuccListAdapter listAdapter;
	
	private ListView listView ;
	private ImageView back ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_detail_succ);
		
		listView = (ListView) findViewById(R.id.doctor_succ_list);
	                
		back = (ImageView) findViewById(R.id.doctor_detail_succ_back);
		
		try {
            // The extra is DoctorDetailPager's whole page response, but only its successCaseData
            // array is read here.
            object = new JSONObject(getIntent().getStringExtra("successData"));
	        Log.e("DetailsuccessCaseData", getIntent().getStringExtra("successData"));	      
        	successData = new ArrayList<Map<String,String>>();
                successCaseData = object.getJSONArray("successCaseData");               
                // Because the adapter is set after the catch, entries parsed before a failure are
                // kept. For example, if the third case lacks Remark, the list shows the first two.
                for (int i = 0; i < successCaseData.length(); i++){
                	JSONObject obj =successCaseData.getJSONObject(i);
            		Map<String, String> map = new HashMap<String, String>();
        			String DoctorSno = obj.getString("DoctorSno");
        			String PicSrc = obj.getString("PicSrc");
        			String PicSrc2 = obj.getString("PicSrc2");
        			String Remark = obj.getString("Remark");
        			String Sno = obj.getString("Sno");
        			String Title = obj.getString("Title");
        			
        			map.put("DoctorSno",DoctorSno);
        			map.put("PicSrc",PicSrc);
        			map.put("PicSrc2",PicSrc2);
        			map.put("Remark",Remark);
        			map.put("Sno",Sno);
        			map.put("Title",Title);
        			successData.add(map);
        			
        			Log.e(">DetailsuccessCaseData<<<<<<<<<<<<<",Title);
        			
        		}
        } catch (JSONException e) {
                e.printStackTrace();      
        }
                 // 适配器
		listAdapter = new DoctorDetailSuccListAdapter(getBaseContext(), successData);
           // 设置Adapter
		listView.setAdapter(listAdapter);
		
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onClick(View arg0) {
		// Only the back image uses this listener, so any click here closes the screen.
		finish();
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			intent=new Intent(getBaseContext(), DoctorSuccDetail.class);
			// The cast holds because every entry is created as a HashMap. It is passed to the next
			// screen as a Serializable extra.
			intent.putExtra("successCase", (HashMap<String, String>) successData.get(position));
			startActivity(intent);
	}
}
