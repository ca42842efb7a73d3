/*
 * Shows every project of a doctor, read from a JSON string passed in the "proData" extra, and
 * opens a web page for the tapped project. onCreate parses that string into one string map per
 * project and hands the list to DoctorDetailListAdapter. It then registers this activity as the
 * click listener for the back image and the list. onItemClick reads the same maps by row position
 * to build the next request.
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

import com.landenia.jumeiyi.ProjectWebView;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorDetailListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorBestMore extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	
	/**
	 * Rebuilt on each item click and not used between clicks.
	 */
	private Intent intent;
	private JSONObject object;

	/**
	 * One map per element of the proData array, in array order. The list has no header views, so a
	 * row position is used directly as an index here.
	 */
	private List<Map<String, String>> listData;
	private JSONArray proData;
	private DoctorDetailListAdapter detailAdapter;
	private ListView listView ;
	private ImageView back ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_bestmore_detail);
		
		listView = (ListView) findViewById(R.id.doctor_bestmore_list);
	                
		back = (ImageView) findViewById(R.id.doctor_bestmore_back);
		
		try {
            // The extra is the whole page object that DoctorDetailPager serialized. Unlike that
            // page, all projects are listed here, with no cap of five. Malformed JSON or any
            // missing key throws JSONException, which is caught below; the adapter is then not set
            // and the list stays empty.
            object = new JSONObject(getIntent().getStringExtra("proData"));
	        Log.e("projectDetail:", getIntent().getStringExtra("proData"));	      
        	listData = new ArrayList<Map<String,String>>();
                String hospitalName = object.getString("hospitalName");  
                proData = object.getJSONArray("proData");              
                for (int i = 0; i < proData.length(); i++){
                	JSONObject obj =proData.getJSONObject(i);
            		// Each map carries the same ten keys that the adapter and onItemClick read.
            		Map<String, String> map = new HashMap<String, String>();
        			String BeautifyProName = obj.getString("BeautifyProName");
        			String BeautifyProPic = obj.getString("BeautifyProPic");
        			String Description = obj.getString("Description");
        			String DoctorName = obj.getString("DoctorName");
        			String DoctorSno = obj.getString("DoctorSno");
        			String ProBookAmoumt = obj.getString("ProBookAmoumt");
        			String ProTypeName = obj.getString("ProTypeName");
        			String ProductSno = obj.getString("ProductSno");
        			String SellPrice = obj.getString("SellPrice");
        			String ServiceCount = obj.getString("ServiceCount");
        			
        			map.put("BeautifyProName",BeautifyProName);
        			map.put("BeautifyProPic",BeautifyProPic);
        			map.put("Description",Description);
        			map.put("DoctorName",DoctorName);
        			map.put("DoctorSno",DoctorSno);
        			map.put("ProBookAmoumt",ProBookAmoumt);
        			map.put("ProTypeName",ProTypeName);
        			map.put("ProductSno",ProductSno);
        			map.put("SellPrice",SellPrice);
        			map.put("ServiceCount",ServiceCount);
        			listData.add(map);
        			
        			Log.e("proData",BeautifyProName);

        		}
                 // 适配器
        		detailAdapter = new DoctorDetailListAdapter(getBaseContext(), listData);
        		// 设置Adapter
        		listView.setAdapter(detailAdapter);
        } catch (JSONException e) {
                e.printStackTrace();      
        }
		
		// Listeners are registered after the try block, so the back button still works when
		// parsing fails.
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
		// DoctorSno and BeautifyProName pass through unchanged. ProductSno becomes the productSno
		// query parameter of the page address; for example, ProductSno "42" ends the URL with
		// productSno=42.
		intent=new Intent(DoctorBestMore.this,ProjectWebView.class);
		intent.putExtra("DoctorSno", listData.get(position).get("DoctorSno"));
		intent.putExtra("webViewUrl", "http://service.example/Front/TextPage/MrTextPage.aspx?productSno="+listData.get(position).get("ProductSno"));
		intent.putExtra("Title",   listData.get(position).get("BeautifyProName"));
		startActivity(intent);
		
		
	}

}
