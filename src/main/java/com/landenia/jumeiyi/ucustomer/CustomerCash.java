/*
 * Shows coupon lists under three tabs. button1 loads data through the GetCouponData SOAP method,
 * while button2 and button3 load data through GetCustomerCouponData with typeNo "1" or "2". Each
 * request runs on its own worker thread and posts the raw response to a main-thread Handler. That
 * Handler parses the couponData array into maps and replaces the list's adapter. The threads post
 * to the two handler fields, so each field must be set before its request starts; the first tab
 * loads automatically in onCreate.
 */
package com.landenia.jumeiyi.ucustomer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.CustomerCashListAdapter;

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

public class CustomerCash extends Activity implements OnClickListener {
	private ListView listView;
	private ImageView back;
	private Button button1;
	private Button button2;
	private Button button3;
	private CustomerCashListAdapter listAdapter;
	/**
	 * Handler fields the worker threads post to; each is set in onCreate and again by the matching
	 * Get method.
	 */
	private Handler handlerGetCouponData;
	private Handler handlerGetCustomerCouponData;
	private Handler handlerAddCusstomerCoupon;
	/**
	 * listData holds rows from GetCouponData and listData2 holds rows from GetCustomerCouponData.
	 */
	private List<Map<String, String>> listData;
	private List<Map<String, String>> listData2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_cash);

		back = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listView);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);

		// Created on the main thread, so its handleMessage may set the list adapter directly.
		handlerGetCouponData = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				// Each coupon becomes a map of ten string fields, keyed exactly as the service
				// spells them. A missing key throws JSONException and leaves the adapter
				// unchanged.
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					Log.e(">GetCouponData<<<<<<<<<<<<<", (String) msg.obj);
					listData = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = jsonObject.getJSONArray("couponData");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("Amoumt", object.getString("Amoumt"));
						map.put("BeginDate", object.getString("BeginDate"));
						map.put("CouponName", object.getString("CouponName"));
						map.put("CouponPicUrl",
								object.getString("CouponPicUrl"));
						map.put("CouponSno", object.getString("CouponSno"));
						map.put("EndDate", object.getString("EndDate"));
						map.put("ManSno", object.getString("ManSno"));
						map.put("NowState", object.getString("NowState"));
						map.put("Sno", object.getString("Sno"));
						map.put("UserType", object.getString("UserType"));
						listData.add(map);
					}
					listAdapter = new CustomerCashListAdapter(getBaseContext(),
							listData);
					listView.setAdapter(listAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};

		// Loads the first tab right away. This call must come after handlerGetCouponData is
		// assigned, or the method would store null for the thread to use.
		GetCouponData(handlerGetCouponData);

		// Same parsing as the first handler but into listData2; this handler serves the button2
		// and button3 tabs.
		handlerGetCustomerCouponData = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					Log.e(">GetCustomerCouponData<<<<<<<<<<<<<",
							(String) msg.obj);
					listData2 = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = jsonObject.getJSONArray("couponData");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("Amoumt", object.getString("Amoumt"));
						map.put("BeginDate", object.getString("BeginDate"));
						map.put("CouponName", object.getString("CouponName"));
						map.put("CouponPicUrl",
								object.getString("CouponPicUrl"));
						map.put("CouponSno", object.getString("CouponSno"));
						map.put("EndDate", object.getString("EndDate"));
						map.put("ManSno", object.getString("ManSno"));
						map.put("NowState", object.getString("NowState"));
						map.put("Sno", object.getString("Sno"));
						map.put("UserType", object.getString("UserType"));
						listData2.add(map);
					}
					// Both handlers share listAdapter and listView, so the response handled last
					// decides what is on screen.
					listAdapter = new CustomerCashListAdapter(getBaseContext(),
							listData2);
					listView.setAdapter(listAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};

		back.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab turns its own button red and the other two black before requesting. For
		// example, tapping button3 makes it red and asks for typeNo "2".
		case R.id.button2:
			button1.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			button2.setTextColor(getBaseContext().getResources().getColor(
					R.color.red));
			button3.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			GetCustomerCouponData(handlerGetCustomerCouponData, "1");
			break;
		case R.id.button3:
			button1.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			button2.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			button3.setTextColor(getBaseContext().getResources().getColor(
					R.color.red));
			GetCustomerCouponData(handlerGetCustomerCouponData, "2");
			break;
		case R.id.back:
			finish();
			break;
		case R.id.button1:
			button1.setTextColor(getBaseContext().getResources().getColor(
					R.color.red));
			button2.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			button3.setTextColor(getBaseContext().getResources().getColor(
					R.color.black));
			GetCouponData(handlerGetCouponData);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the handler for the thread to read and starts a new GetCouponData thread; every tap
	 * starts another request.
	 */
	public void GetCouponData(Handler handlerGetCouponData) {
		this.handlerGetCouponData = handlerGetCouponData;
		new GetCouponData().start();
	}

	/**
	 * coupon is passed through the thread's constructor and sent as the typeNo property.
	 */
	public void GetCustomerCouponData(Handler handlerGetCustomerCouponData,
			String coupon) {
		this.handlerGetCustomerCouponData = handlerGetCustomerCouponData;
		new GetCustomerCouponData(coupon).start();
	}

	/**
	 * Makes one blocking SOAP call for a coupon type, then posts the response text, or null on a
	 * SOAP fault, to handlerGetCustomerCouponData.
	 */
	private class GetCustomerCouponData extends Thread {
		String coupon;

		public GetCustomerCouponData(String coupon) {
			this.coupon = coupon;
		}

		@Override
		public void run() {
			super.run();
			try {
				// 调用远程方法
				String methodName = "GetCustomerCouponData";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = "Doc/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);

				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				// The customer number is a fixed literal here, and the page index and page size
				// are sent as the strings "1" and "100".
				soapObject.addProperty("customerSno",
						"00000000-0000-0000-0000-000000000000");
				soapObject.addProperty("strPageindex", "1");
				soapObject.addProperty("strPagesize", "100");
				soapObject.addProperty("typeNo", coupon);

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Makes ksoap2 encode the request the way an ASP.NET .asmx service expects.
				soapserial.dotNet = true;
				try {
					// Network or XML parse failures are only logged, and execution still goes on
					// to read the response.
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				}
				// result stays null on a SOAP fault, and the handler then ignores the message.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {

					e.printStackTrace();
				}

				Message msg = handlerGetCustomerCouponData.obtainMessage();
				msg.obj = result;
				handlerGetCustomerCouponData.sendMessage(msg);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same request pattern as GetCustomerCouponData, but calls GetCouponData without a
	 * typeNo property and posts to handlerGetCouponData.
	 */
	private class GetCouponData extends Thread {

		public GetCouponData() {
		}

		@Override
		public void run() {
			super.run();
			try {
				// 调用远程方法
				String methodName = "GetCouponData";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = "Doc/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);

				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("customerSno",
						"00000000-0000-0000-0000-000000000000");
				soapObject.addProperty("strPageindex", "1");
				soapObject.addProperty("strPagesize", "100");

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				soapserial.dotNet = true;
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {

					e.printStackTrace();
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				}
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {

					e.printStackTrace();
				}

				// One message is posted per completed call. An exception reaching the outer catch
				// posts nothing, so the list keeps its previous contents.
				Message msg = handlerGetCouponData.obtainMessage();
				msg.obj = result;
				handlerGetCouponData.sendMessage(msg);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}
}
