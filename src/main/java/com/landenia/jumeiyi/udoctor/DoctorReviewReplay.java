/*
 * Lets a doctor write a reply to one customer review and submits it to the doctor SOAP service on
 * a background thread. The review number comes from the "Sno" intent extra. The worker thread
 * passes the raw response string to a Handler created on the main thread, which parses it and
 * either closes the screen or shows the server message.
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
import android.widget.EditText;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DoctorReviewReplay extends Activity implements
		OnClickListener {


	private ImageView commit;
	private ImageView cancle;
	
	private EditText content ;
	

	/**Handler***/
	private Handler handler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_review_replay);
		
		commit = (ImageView) super.findViewById(R.id.commit);
		cancle = (ImageView) super.findViewById(R.id.cancle);
		
		content = (EditText) super.findViewById(R.id.content);
		
		commit.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果，留在本页可再次提交
				if (msg.obj == null) {
					return;
				}
				JSONObject jsondata = null;
				try {
					jsondata = new JSONObject((String) msg.obj);
					Log.e(">DoctorReplyEvaluate<<<<<<<<<<<<<", (String) msg.obj);
					// 回复保存后才关闭本页
					if ("1".equals(jsondata.getString("state"))) {
						DoctorReviewReplay.this.finish();
					} else {
						Utils.shortToast(getBaseContext(), jsondata.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			};
		};
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			this.finish();
			break;
		case R.id.commit:
			// Only completely empty text is refused; text made only of spaces is sent.
			if("".equals(content.getText().toString())){
				Utils.shortToast(getBaseContext(), "评价内容不能为空");
			}else{
				DoctorReplyEvaluate(handler,getIntent().getStringExtra("Sno"),content.getText().toString());
				Utils.printLog("DoctorReplyEvaluate", getIntent().getStringExtra("Sno")+"::"+content.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the given handler, the one built in onCreate, as the target for the result, then
	 * starts a new worker thread. Each tap on commit starts its own submission.
	 */
	public void DoctorReplyEvaluate(Handler handler,String sno,String info){
		this.handler = handler;
		new DoctorReplyEvaluate(sno,info).start();
	}

	/**
	 * Makes the blocking SOAP call off the main thread. It touches no views and reports only
	 * through handler.
	 */
	private class DoctorReplyEvaluate extends Thread {

		String sno;
		String info;
		public DoctorReplyEvaluate(String sno,String info) {
			this.sno = sno;
			this.info = info;
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "DoctorReplyEvaluate";
				String sreviceUrl = "https://service.clinic.example/WebService/DocService.asmx";
				String spaceName = "Doc";

				// The SOAP action is the namespace and the method name joined by a slash.
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);

				SoapObject soapObject = new SoapObject(spaceName, methodName);

				soapObject.addProperty("uid", "YOUR_SERVICE_UID");
				soapObject.addProperty("pwd", "YOUR_SERVICE_PASSWORD");
				soapObject.addProperty("orderDetailSno", sno);
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);
				soapObject.addProperty("replyInfo", info);				
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);

				// dotNet switches ksoap2 to the encoding an ASP.NET .asmx service expects.
				soapserial.dotNet = true;
				try {
					// Network and parse errors are only printed, and execution goes on to
					// getResponse, whose failure leaves result null.
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (Exception e) {	// 调用失败时没有结果，仍通知 handler
					e.printStackTrace();
				}
				// A message is sent whether or not result is null. It is handled on the main
				// thread, where the Handler was created.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	}
	
}
