/*
 * Loads and shows one customer's beautify log entries in a list. onCreate titles the screen with
 * the launching Intent's "Name" extra, creates a main-thread Handler and starts a worker thread.
 * The thread calls the GetCustomerBeautifyLogData SOAP method for the customer in the "Sno" extra
 * and posts the response string, or null on a SOAP fault, to that Handler. The Handler parses the
 * JSON array customerBeautifyLogData into one string map per entry and installs a new adapter
 * holding those rows and the raw response. The handler field must be set before the thread
 * finishes, because the thread reads it when it posts.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.HomeCustomerLogListAdapter;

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

public class HomeCustomerLog extends Activity implements OnClickListener{
	
	private ListView listView ;
	private HomeCustomerLogListAdapter listAdapter;
	private List<Map<String, String>> listData;
	private List<Map<String, String>> gridData;
	private List<Map<String, String>> chatData;
	private JSONArray listArray1,listArray2,listArray3;
	private String stringResult;
	private JSONObject project1;
	private Handler handler;
	private Intent intent;
	private ImageView back;
	private TextView text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_listitem_click_layout);
		//获取id
		listView=(ListView) findViewById(R.id.home_customer_list);//列表
		back=(ImageView)findViewById(R.id.home_listitem_back);//返回
		text=(TextView)findViewById(R.id.home_listitem_text);//文字内容
		//监听
		back.setOnClickListener(this);
		//设置数据
		text.setText(getIntent().getStringExtra("Name"));
		// The Handler is created on the main thread, so handleMessage runs there and may touch
		// listView; the worker thread only hands over the response string.
		handler = new Handler(){//子程序通过Handler向主程序发送信息。
			@Override
			public void handleMessage(Message msg) {				
				// The raw response is stored before the null check, so after a failed request
				// stringResult is null and the list on screen stays as it was.
				stringResult=(String) msg.obj;//获得返回数据
				//请求失败时没有数据
				if (msg.obj == null) {
					return;
				}
				// getString throws JSONException for any missing key, which abandons the whole
				// parse: no rows from that response are shown and no adapter is set.
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">GetCustomerBeautifyLogData>", (String) msg.obj);
					 //----------数据
					listData = new ArrayList<Map<String, String>>();
					gridData  =new ArrayList<Map<String, String>>();
					chatData= new ArrayList<Map<String, String>>();
					// Expects a reply shaped like {"customerBeautifyLogData":[{...},...]}; each
					// element becomes a map whose keys match its JSON field names.
					listArray1 = object.getJSONArray("customerBeautifyLogData");
					for (int i = 0; i < listArray1.length(); i++) {
						project1 = listArray1.getJSONObject(i);
						Map<String, String> map = new HashMap<String,String>();
						map.put("CityName", project1.getString("CityName"));
						map.put("ClickCount", project1.getString("ClickCount"));
						map.put("Contents", project1.getString("Contents"));
						map.put("CreateDt", project1.getString("CreateDt"));
						map.put("CusPicSrc", project1.getString("CusPicSrc"));
						map.put("CustomerName", project1.getString("CustomerName"));
						map.put("DiscussCount", project1.getString("DiscussCount"));
						map.put("DoctorName", project1.getString("DoctorName"));
						map.put("DoctorSno", project1.getString("DoctorSno"));
						map.put("HospitalName", project1.getString("HospitalName"));
						map.put("HospitalSno", project1.getString("HospitalSno"));
						map.put("PicSrc", project1.getString("PicSrc"));
						map.put("PicSrc2", project1.getString("PicSrc2"));
						map.put("ProName", project1.getString("ProName"));
						map.put("ProductSno", project1.getString("ProductSno"));
						map.put("Sno", project1.getString("Sno"));
						listData.add(map);
					}

					//------适配器
					listAdapter = new HomeCustomerLogListAdapter(HomeCustomerLog.this.getBaseContext(), listData,stringResult);
			   
					listView.setAdapter(listAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		};
		// Called only after the Handler is built, because the worker thread posts through the
		// handler field.
		GetCustomerBeautifyLogData(handler);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.home_listitem_back:
			finish();
			break;
		}
	}
	/**
	 * Each call starts its own thread and so its own request; replies reach the Handler in
	 * whatever order the requests finish.
	 */
	public void GetCustomerBeautifyLogData(Handler handler) {
		this.handler = handler;
		new GetCustomerBeautifyLogData().start();
	}
	@SuppressWarnings("deprecation")
	private class GetCustomerBeautifyLogData extends Thread {
		public GetCustomerBeautifyLogData(){}
		@Override
		public void run() {
			super.run();
			try {
				//命名空间
				String NAMESPACE = "Doc";
				//方法名
				String METHOD_NAME ="GetCustomerBeautifyLogData";
				//WebService地址
				String URL = "https://soap.example/WebService/DocService.asmx";
				//调用哪个方法
				String SOAP_ACTION="Doc/"+METHOD_NAME;
				//通过标准的http协议（post）调用WebService
				// 创建HttpTransportSE对象，传递WebService服务器地址
				HttpTransportSE httpSE = new HttpTransportSE(URL);
				// 创建SoapObject对象
				SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				// The customer number comes from the launching Intent's Sno extra, read by the
				// worker thread through the enclosing activity.
				soapObject.addProperty("customerSno",getIntent().getStringExtra("Sno"));
				// Only the first page, of at most 100 entries, is requested.
				soapObject.addProperty("strPageindex", "1");
				soapObject.addProperty("strPagesize", "100");
				// 生成调用WebService方法的SOAP请求信息, 并指定	SOAP的版本
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// dotNet makes ksoap2 encode the request in the form ASP.NET web services expect.
				soapserial.dotNet = true; //使用.Net协议
				try {
					// Transport and XML errors are only printed; execution still goes on to
					// getResponse.
					httpSE.call(SOAP_ACTION, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// Stays null when getResponse throws a SoapFault, so the Handler returns without
				// changing the list.
				String str = null;
				try {
					str = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				//子程序通过Handler向主程序发送信息。
				Message message = handler.obtainMessage();
				message.obj = str;
				handler.sendMessage(message);
			}catch (Exception e) {
				// Any other exception ends the thread without posting a message, so the list is
				// left as it was.
				e.printStackTrace();
			}
		};
	}
	
}
