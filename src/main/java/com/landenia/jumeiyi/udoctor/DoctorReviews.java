/*
 * Lists the reviews customers left for the signed-in doctor. A worker thread requests the first
 * page of up to 100 reviews from the doctor SOAP service and hands the raw JSON string to a
 * main-thread Handler. The Handler copies each entry's fields into a map and gives the maps to
 * UDoctorReviewListAdapter. A fetch starts in onCreate and again in every onStart, so the list
 * reloads whenever the screen comes back to the front.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.UDoctorReviewListAdapter;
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

public class DoctorReviews extends Activity implements OnClickListener {

	private ImageView back;
	private ListView listView ;
	private UDoctorReviewListAdapter listAdapter;
	
	/**
	 * Rebuilt from scratch on every response, never appended to.
	 */
	private List<Map<String, String>> listData;

	// ---Handler---
	private Handler handlerGetEvaluateDoctorData;
	private Handler handlerDoctorReplyEvaluate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_reviews);

		back = (ImageView) super.findViewById(R.id.back);
		listView = (ListView) this.findViewById(R.id.listview);

		handlerGetEvaluateDoctorData = new Handler() {
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				JSONObject jsondata = null;

				try {
					jsondata = new JSONObject((String) msg.obj);
					Log.e("GetEvaluateDoctorData", (String) msg.obj);

					// A new list and a new adapter are made for each response, so the last
					// response to arrive decides what is shown.
					listData = new ArrayList<Map<String, String>>();
					Map<String, String> map;
					// The entries sit under evaluateDoctorData. A missing key or field stops the
					// whole parse in the catch below, leaving the adapter already on screen
					// unchanged.
					JSONArray listArray = jsondata
							.getJSONArray("evaluateDoctorData");
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject project = listArray.getJSONObject(i);
						map = new HashMap<String, String>();
						// Each value is stored under its JSON field name.
						map.put("Amoumt", project.getString("Amoumt"));
						map.put("BookDt", project.getString("BookDt"));
						map.put("CusName", project.getString("CusName"));
						map.put("CusPhone", project.getString("CusPhone"));
						map.put("CusSno", project.getString("CusSno"));
						map.put("DoctorName", project.getString("DoctorName"));
						map.put("EvaluateContents", project.getString("EvaluateContents"));
						map.put("EvaluateDt", project.getString("EvaluateDt"));
						map.put("EvaluateLevel", project.getString("EvaluateLevel"));
						map.put("EvaluateReturnContents", project.getString("EvaluateReturnContents"));
						map.put("IsCare", project.getString("IsCare"));
						map.put("IsReturnEvaluate", project.getString("IsReturnEvaluate"));
						map.put("NowState", project.getString("NowState"));
						map.put("OrderNo", project.getString("OrderNo"));
						map.put("OrderSno", project.getString("OrderSno"));
						map.put("OwnerSno", project.getString("OwnerSno"));
						map.put("ProductName", project.getString("ProductName"));
						map.put("Sno", project.getString("Sno"));
						listData.add(map);
						Log.e(">>PicSrc>>>>>>>>>>>>>>>>>>",
								project.getString("ProductName"));
					}
					listAdapter = new UDoctorReviewListAdapter(getBaseContext(),
							listData);
					listView.setAdapter(listAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};

		// First fetch. onStart, which follows onCreate, starts a second one, so two requests run
		// on first display.
		GetEvaluateDoctorData(handlerGetEvaluateDoctorData);
		
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Replaces the stored handler with the given one, which here is always the same object, and
	 * starts a new worker thread.
	 */
	public void GetEvaluateDoctorData(Handler handlerGetEvaluateDoctorData) {
		this.handlerGetEvaluateDoctorData = handlerGetEvaluateDoctorData;
		new GetEvaluateDoctorData().start();
	}
	
	/**
	 * Runs each time the screen becomes visible, so returning to it reloads the reviews.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GetEvaluateDoctorData(handlerGetEvaluateDoctorData);
	}

	private class GetEvaluateDoctorData extends Thread {

		public GetEvaluateDoctorData() {
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetEvaluateDoctorData";
				String sreviceUrl = "https://service.clinic.example/WebService/DocService.asmx";
				String spaceName = "Doc";

				String soapAction = spaceName + "/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);

				soapObject.addProperty("uid", "YOUR_SERVICE_UID");
				soapObject.addProperty("pwd", "YOUR_SERVICE_PASSWORD");
				// Only doctorSno is filled in. Paging is fixed at page 1 with 100 rows, and no
				// further page is ever requested.
				soapObject.addProperty("customerSno", "");
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);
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
				// A null result is sent as well; the handler ignores it.
				Message msg = handlerGetEvaluateDoctorData.obtainMessage();
				msg.obj = result;
				handlerGetEvaluateDoctorData.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	}
}
