/*
 * Lists the orders returned for the doctor whose serial is GlobalApplication.Sno, and opens
 * DoctorMakeCare for the tapped order. onCreate builds a Handler on the UI thread;
 * GetDoctorCusOrderData then starts a worker thread that makes a blocking SOAP call and posts the
 * raw response string back through that Handler. handleMessage parses the customerOrderData array
 * into string maps held in listData and attaches a UDoctorCareListAdapter. The Handler must be
 * stored in the handler field before the thread starts, because the thread reads that field.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.UDoctorCareListAdapter;
import com.landenia.jumeiyi.utils.GlobalApplication;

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

public class DoctorCare extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView back;
	private List<Map<String, String>> listData;
	private ListView listView;
	private UDoctorCareListAdapter listAdapter;
	private String stringResult;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_care);

		back = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listview);
		// Created on the UI thread with no Looper argument, so handleMessage runs there and may
		// touch listView.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				stringResult = (String) msg.obj;
				// No response when the SOAP call failed
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject jsonReturn = new JSONObject((String) msg.obj);
					Log.e(">MineData2<<<<<<<<<<<<<", (String) msg.obj);
					// A missing key in any record throws JSONException, which is caught below;
					// listData is then left partly filled and no new adapter is set.
					listData = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = jsonReturn.getJSONArray("customerOrderData");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("Amoumt", jsonObject.getString("Amoumt"));
						map.put("BookDt", jsonObject.getString("BookDt"));
						map.put("CusName", jsonObject.getString("CusName"));
						map.put("CusPhone", jsonObject.getString("CusPhone"));
						map.put("CusSno", jsonObject.getString("CusSno"));
						map.put("DoctorName", jsonObject.getString("DoctorName"));
						map.put("EvaluateContents", jsonObject.getString("EvaluateContents"));
						map.put("EvaluateDt", jsonObject.getString("EvaluateDt"));
						map.put("EvaluateLevel", jsonObject.getString("EvaluateLevel"));
						map.put("EvaluateReturnContents", jsonObject.getString("EvaluateReturnContents"));
						map.put("IsCare", jsonObject.getString("IsCare"));
						map.put("IsReturnEvaluate", jsonObject.getString("IsReturnEvaluate"));
						map.put("NowState", jsonObject.getString("NowState"));
						map.put("OrderNo", jsonObject.getString("OrderNo"));
						map.put("OrderSno", jsonObject.getString("OrderSno"));
						map.put("OwnerSno", jsonObject.getString("OwnerSno"));
						map.put("ProductName", jsonObject.getString("ProductName"));
						map.put("Sno", jsonObject.getString("Sno"));
						listData.add(map);
						Log.e("PicSrc", jsonObject.getString("ProductName"));
					}
					listAdapter = new UDoctorCareListAdapter(getBaseContext(), listData);
					listView.setAdapter(listAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		};
		// The click listener is set after the request starts, but clicks only reach onItemClick
		// once an adapter exists, and that happens after listData is filled.
		GetDoctorCusOrderData(handler);
		listView.setOnItemClickListener(this);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getBaseContext(), DoctorMakeCare.class);
		intent.putExtra("CusSno", listData.get(position).get("CusSno"));
		intent.putExtra("OrderSno", listData.get(position).get("OrderSno"));
		startActivity(intent);
	}

	/**
	 * Stores the handler in the field the worker thread reads, then starts the thread; each call
	 * starts another request, whose reply replaces listData.
	 */
	public void GetDoctorCusOrderData(Handler handler) {
		this.handler = handler;
		new GetDoctorCusOrderData().start();
	}

	/**
	 * Runs the network call off the UI thread and hands its only result to the Handler as
	 * Message.obj.
	 */
	private class GetDoctorCusOrderData extends Thread {
		public GetDoctorCusOrderData() {
			super();

		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetDoctorCusOrderData";
				String sreviceUrl = "https://api.clinic.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				// With the namespace Doc, this gives the action Doc/GetDoctorCusOrderData.
				String soapAction = spaceName + "/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_SERVICE_UID");
				soapObject.addProperty("pwd", "YOUR_SERVICE_PASSWORD");
				soapObject.addProperty("customerSno", "");
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);
				// Only the first page of up to 100 orders is requested; later orders are not
				// fetched.
				soapObject.addProperty("strPageindex", "1");
				soapObject.addProperty("strPagesize", "100");
				soapObject.addProperty("orderState", "");
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Makes ksoap2 serialize the parameters the way .NET web services expect.
				soapserial.dotNet = true;

				// Transport and parse errors are only printed; execution then goes on to read the
				// response anyway.
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// result stays null on a SoapFault, and the Handler then returns without changing
				// the list.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				// obtainMessage takes a pooled Message aimed at this Handler; sendMessage queues
				// it for the UI thread.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
