/*
 * Shows the customer's booking orders in a list. onCreate builds a main-thread Handler and starts
 * a worker thread that calls the GetCustomerBookOrderData SOAP operation. The thread posts the raw
 * response string to that Handler, which parses its customerOrderData JSON array into one string
 * map per order and hands the maps to a CustomerOrderListAdapter. The activity and the thread
 * share the handler field, so it must be assigned before the thread starts. The back image closes
 * the screen.
 */
package com.landenia.jumeiyi.ucustomer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.CustomerOrderListAdapter;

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
 * 美丽预约单
 */
public class CustomerOrder extends Activity implements View.OnClickListener {

	private ImageView back;
	private CustomerOrderListAdapter listAdapter;
	private List<Map<String, String>> listData; 
	private ListView listView;
	
	private Handler handler;
	
	/**
	 * Holds the raw text of the latest response, or null when the call failed, because it is set
	 * before the null check below.
	 */
	private String stringResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_order);
		
		back = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listview);
		
		// Created on the UI thread with no Looper argument, so handleMessage runs on the main
		// thread and may touch listView directly.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stringResult = (String) msg.obj;
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">MineData2<<<<<<<<<<<<<", (String) msg.obj);
					
					// A fresh list is built for each response and replaces any earlier one rather
					// than appending to it.
					listData = new ArrayList<Map<String, String>>();
					JSONArray listArray = object.getJSONArray("customerOrderData");
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject project = listArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						
						// getString throws JSONException when a key is missing, so one entry
						// lacking any of these keys ends the whole loop in the catch below and no
						// adapter is set. Keys are copied under the same spelling the response
						// uses, including Amoumt.
						map.put("Amoumt", project.getString("Amoumt"));
						map.put("BookDoctorSno", project.getString("BookDoctorSno"));
						map.put("BookDt", project.getString("BookDt"));
						map.put("BookHospitalSno", project.getString("BookHospitalSno"));
						map.put("CreateDt", project.getString("CreateDt"));
						map.put("DoctorName", project.getString("DoctorName"));
						map.put("EvaluateContents", project.getString("EvaluateContents"));
						map.put("EvaluateReturnContents", project.getString("EvaluateReturnContents"));
						map.put("HospitalName", project.getString("HospitalName"));
						map.put("IsCare", project.getString("IsCare"));
						map.put("IsReturnEvaluate", project.getString("IsReturnEvaluate"));
						map.put("OrderState", project.getString("OrderState"));
						map.put("PicSrc", project.getString("PicSrc"));
						map.put("ProductSno", project.getString("ProductSno"));
						map.put("Sno", project.getString("Sno"));
						map.put("ProductorName", project.getString("ProductorName"));
						
						listData.add(map);
						Log.e(">>PicSrc>>>>>>>>>>>>>>>>>>", project.getString("PicSrc"));
					}
					
					listAdapter  = new CustomerOrderListAdapter(getBaseContext(), listData);
					listView.setAdapter(listAdapter);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Must run after handler is assigned above, since the worker thread reads that field when
		// it posts its result.
		this.GetCustomerBookOrderData(this.handler);
		
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	// 获取预约单
		public void GetCustomerBookOrderData(Handler handler) {
			// Stores the given Handler in the field that GetCustomerBookOrderData.run reads; the
			// call from onCreate passes the same object.
			this.handler = handler;
			new GetCustomerBookOrderData().start();
		}

		private class GetCustomerBookOrderData extends Thread {
			public GetCustomerBookOrderData() {
			}

			@Override
			public void run() {
				super.run();
				try {
					String methodName = "GetCustomerBookOrderData";
					String sreviceUrl = "https://service.example/WebService/DocService.asmx";
					String spaceName = "Doc";
					String soapAction = spaceName + "/" + methodName;

					HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
					SoapObject soapObject = new SoapObject(spaceName, methodName);
					soapObject.addProperty("uid", "YOUR_UID");
					soapObject.addProperty("pwd", "YOUR_PWD");
					soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");

					SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapserial.setOutputSoapObject(soapObject);
					soapserial.dotNet = true;

					try {
						// Network and XML errors are only printed, and execution continues to
						// getResponse, which then decides whether a result exists.
						httpSE.call(soapAction, soapserial);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}

					String result = null;
					// A SoapFault leaves result null, and the null result is still posted so the
					// Handler can return early. Any other exception here jumps to the outer catch
					// and nothing is posted, which leaves the list empty.
					try {
						result = soapserial.getResponse().toString();
					} catch (SoapFault e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.obj = result;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

}
