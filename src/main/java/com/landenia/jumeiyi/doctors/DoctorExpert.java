/*
 * Loads the full doctor list from a SOAP web service on a background thread and shows it. The
 * thread sends the raw response string to a handler, which parses the JSON array "ret" on the main
 * thread into maps with seven keys and sets them on a DoctorListAdapter. Tapping a row opens
 * DoctorDetailPager with that doctor's Sno, and the back button finishes the activity.
 */
package com.landenia.jumeiyi.doctors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 选择专家：列出全部医生（GetDoctorByCity，不筛选），点一位医生打开他的主页
 */
public class DoctorExpert extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView back;
	private ListView listView;
	/**
	 * Assigned only by the handler when a response arrives, so item clicks always use the list
	 * that is on screen.
	 */
	private List<Map<String, String>> listData;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_expert);
		back = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listview);

		// Created in onCreate on the main thread, so the handler runs on the main looper and may
		// update listView.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The response must be a JSON object holding the array "ret"; getString throws
					// on any missing key, and a JSONException is only logged, so then no list is
					// shown at all.
					JSONArray jsonArray = new JSONObject((String) msg.obj).getJSONArray("ret");
					listData = new ArrayList<Map<String, String>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("BestInfo", object.getString("BestInfo"));
						map.put("BookCount", object.getString("BookCount"));
						map.put("EvaluateCount", object.getString("EvaluateCount"));
						map.put("HospitalName", object.getString("HospitalName"));
						map.put("PicSrc", object.getString("PicSrc"));
						map.put("Sno", object.getString("Sno"));
						map.put("TrueName", object.getString("TrueName"));
						listData.add(map);
					}
					listView.setAdapter(new DoctorListAdapter(DoctorExpert.this, listData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Started only after handler is assigned, because the thread posts its result through
		// handler.
		new GetDoctorByCity().start();

		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(DoctorExpert.this, DoctorDetailPager.class);
		// Looked up by position in listData, which the adapter shows in the same order.
		intent.putExtra("Sno", listData.get(position).get("Sno"));
		startActivity(intent);
	}

	private class GetDoctorByCity extends Thread {
		@Override
		public void run() {
			try {
				String methodName = "GetDoctorByCity";
				HttpTransportSE httpSE = new HttpTransportSE("https://api.example/WebService/DocService.asmx");
				SoapObject soapObject = new SoapObject("Doc", methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				// All filter values are sent as empty strings, with isGetRuleData set to "0".
				soapObject.addProperty("cityName", "");
				soapObject.addProperty("cityTypeNo", "");
				soapObject.addProperty("hospitalLevel", "");
				soapObject.addProperty("beautifyProType", "");
				soapObject.addProperty("sortFile", "");
				soapObject.addProperty("orderType", "");
				soapObject.addProperty("isGetRuleData", "0");
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// dotNet makes ksoap2 encode the request the way .NET ASMX services expect.
				soapserial.dotNet = true;
				try {
					// The SOAP action is the namespace and method name joined by a slash. I/O and
					// parse errors are only logged, and the code goes on to read whatever response
					// the envelope holds.
					httpSE.call("Doc/" + methodName, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// If getResponse throws a SoapFault, result stays null and the message below is
				// still sent with that null.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				// obtainMessage takes a pooled Message whose target is already this handler.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
