/*
 * Shows one product category's projects in two lists. A worker thread calls the GetProPageData
 * SOAP method with the category number from the launching intent, and a main-thread Handler parses
 * the returned JSON into category rows for the left list and project rows for the right list.
 * Tapping a category narrows the right list to projects whose ProTypeNo matches that category's
 * EnumNo. Tapping the all label restores the full list, and tapping a project opens ProjectWebView
 * on its page. The thread reaches the Handler only through the handler field, which getProjectData
 * sets before starting it.
 */
package com.landenia.jumeiyi.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.ProjectWebView;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.ProjectList1Adapter;
import com.landenia.jumeiyi.adapter.ProjectList2Adapter;
import com.landenia.jumeiyi.utils.Utils;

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

public class ProjectListItemClick extends Activity implements OnClickListener {
	private ListView listView1;
	private ListView listView2;
	private ProjectList1Adapter list1Adapter;
	private ProjectList2Adapter list2Adapter;
	/**
	 * Parsed rows from the response: list1Data comes from proTypeData and list2Data from proData.
	 * Both stay null until the first response parses.
	 */
	private List<Map<String, String>> list1Data;
	private List<Map<String, String>> list2Data;
	/**
	 * Holds the list2Data rows for the last tapped category, or null when the right list shows all
	 * of list2Data. The project click handler uses this null check to decide which list its
	 * position refers to.
	 */
	private List<Map<String, String>> list3Data;
	private Map<String, String> map;
	/**
	 * Set by getProjectData and read by ProjectDataThread to post its result; the local variable
	 * of the same name in onCreate is a separate variable.
	 */
	private Handler handler;
	private ImageView image;
	private String stringResult;
	private TextView all;
	private TextView text;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.project_listitem_click_layout);
		listView1 = (ListView) findViewById(R.id.project_listitem_list1);
		listView2 = (ListView) findViewById(R.id.project_listitem_list2);
		text = (TextView) findViewById(R.id.project_listitem_click_text);
		all = (TextView) findViewById(R.id.all);
		image = (ImageView) findViewById(R.id.project_listitem_click_image);

		// The Handler is built here on the main thread, so handleMessage runs on the main thread
		// and may set the list adapters directly.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				stringResult = (String) msg.obj;
				// A missing key or non-JSON text throws JSONException, which skips the rest of the
				// parse and leaves both adapters as they were.
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					Log.e(">ProjectSpinnerData<<<<<<<<<<<<<", (String) msg.obj);
					// Each response gets fresh lists, so a later response replaces the earlier
					// rows rather than adding to them.
					list1Data = new ArrayList<Map<String, String>>();
					list2Data = new ArrayList<Map<String, String>>();
					JSONArray jsonArray1 = jsonObject
							.getJSONArray("proTypeData");
					for (int i = 0; i < jsonArray1.length(); i++) {
						JSONObject object = jsonArray1.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						String EnumName = object.getString("EnumName");
						String EnumNo = object.getString("EnumNo");
						String PicSrc = object.getString("PicSrc");
						String Sno = object.getString("Sno");
						map.put("EnumName", EnumName);
						map.put("EnumNo", EnumNo);
						map.put("PicSrc", PicSrc);
						map.put("Sno", Sno);
						list1Data.add(map);
						Log.e(">Projectlist1Data<<<<<<<<<<<<<", EnumName);
					}

					JSONArray jsonArray2 = jsonObject.getJSONArray("proData");
					for (int i = 0; i < jsonArray2.length(); i++) {
						JSONObject object = jsonArray2.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ProName", object.getString("ProName"));
						map.put("ProSno", object.getString("ProSno"));
						map.put("ProTypeNo", object.getString("ProTypeNo"));
						list2Data.add(map);
						Log.e(">Projectlist2Data<<<<<<<<<<<<<",
								object.getString("ProName"));
					}

					// Adapters are set only after both arrays have parsed, so the two lists come
					// from the same response.
					list1Adapter = new ProjectList1Adapter(getBaseContext(),
							list1Data);
					listView1.setAdapter(list1Adapter);

					list2Adapter = new ProjectList2Adapter(getBaseContext(),
							list2Data);
					listView2.setAdapter(list2Adapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// The request starts before the click listeners are attached. The reply is queued to this
		// same main thread, so it cannot be handled until onCreate returns.
		getProjectData(handler);
		// The header shows the category name from the launching intent, independent of the
		// response.
		text.setText(getIntent().getStringExtra("EnumName"));

		listView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: if the tapped category's EnumNo is "3", every proData row with
				// ProTypeNo "3" is copied, in response order, into a new list3Data, which becomes
				// the right list's data.
				list3Data = new ArrayList<Map<String, String>>();
				for (int i = 0; i < list2Data.size(); i++) {
					if (list2Data.get(i).get("ProTypeNo")
							.equals(list1Data.get(position).get("EnumNo"))) {
						Utils.printLog("list3Data.map", list1Data.get(position)
								.get("EnumName"));
						list3Data.add(list2Data.get(i));
					}
				}
				list2Adapter = new ProjectList2Adapter(getBaseContext(),
						list3Data);
				
				listView2.setAdapter(list2Adapter);
			}
		});
		
		listView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the second list shows either the filtered or the full data
				List<Map<String, String>> shownData = list3Data != null ? list3Data : list2Data;
				// The tapped position indexes whichever list the current adapter was built from,
				// which is why shownData is chosen the same way.
				intent = new Intent(getBaseContext(), ProjectWebView.class);
				intent.putExtra("webViewUrl", "http://service.example/Front/TextPage/MrTextPage.aspx?productSno=" + shownData.get(position).get("ProSno"));
				intent.putExtra("Title", shownData.get(position).get("ProName"));
				startActivity(intent);
			}
		});
		
		image.setOnClickListener(this);
		all.setOnClickListener(this);
	}

	/**
	 * Stores the handler where the worker thread reads it, then starts a new thread on every call.
	 */
	public void getProjectData(Handler handler) {
		this.handler = handler;
		new ProjectDataThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.project_listitem_click_image:
			finish();
			break;
		case R.id.all:
			// 项目数据还没有到
			if (list2Data == null) {
				break;
			}
			// Clearing the filter makes the project click handler index into list2Data again.
			list3Data = null;
			list2Adapter = new ProjectList2Adapter(
					ProjectListItemClick.this.getBaseContext(), list2Data);
			listView2.setAdapter(list2Adapter);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one blocking SOAP request off the main thread and posts the response text, or null, to
	 * handler.
	 */
	private class ProjectDataThread extends Thread {
		public ProjectDataThread() {

		}

		@Override
		public void run() {
			super.run();
			try {
				// 调用远程方法
				String methodName = "GetProPageData";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = "Doc/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);

				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				// The category number sent to the service is the EnumNo extra of the launching
				// intent.
				soapObject.addProperty("proTypeNo", getIntent()
						.getStringExtra("EnumNo"));

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Makes ksoap2 encode the request the way an ASP.NET .asmx service expects.
				soapserial.dotNet = true;
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				}
				// result stays null on a SOAP fault, and the Handler then returns without touching
				// the lists.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {

					e.printStackTrace();
				}

				// A null obj is still sent, so one message follows each completed call; an
				// exception caught by the outer catch sends none.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}
}
