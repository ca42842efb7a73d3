/*
 * Collects comment text for the log entry named by the Sno extra and submits it to the SOAP
 * operation AddLogDiscussData on a worker thread. The handler built in onCreate runs on the UI
 * thread. It closes the screen when the response's state is "1". Otherwise it toasts the server's
 * msg or a failure notice and keeps the text for another try. onClick rejects empty text before
 * starting a request.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class CustonerLogDiscuss extends Activity implements View.OnClickListener{

	private ImageView commit,cancle;
	private EditText content;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.doctor_review_replay);
		
		commit=(ImageView) findViewById(R.id.commit);
		cancle=(ImageView) findViewById(R.id.cancle);
		content=(EditText) findViewById(R.id.content);
		
		commit.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		// Created once here on the UI thread; AddLogDiscussData stores the same object back into
		// the field.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果，留在本页可以再提交
				if (msg.obj == null) {
					Utils.shortToast(getBaseContext(), "提交失败");
					return;
				}
				try {
					// If state or msg is missing, a JSONException is only printed, and the screen
					// stays open with no toast.
					JSONObject object = new JSONObject((String)msg.obj);
					Log.e(">DoctorReplyEvaluate>", (String)msg.obj);
					// 评论保存成功后才关闭，否则提示服务器返回的原因
					if ("1".equals(object.getString("state"))) {
						finish();
					} else {
						Utils.shortToast(getBaseContext(), object.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			finish();
			break;
		case R.id.commit:
			// Only the exact empty string is rejected; text made only of spaces is sent.
			if("".equals(content.getText().toString())){
				Utils.shortToast(getBaseContext(), "评价内容不能为空");
			}else{
				// The Sno extra is sent as logSno.
				AddLogDiscussData(handler, getIntent().getStringExtra("Sno"),content.getText().toString());
				Utils.printLog("AddLogDiscussData", getIntent().getStringExtra("Sno")+"::"+content.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	//医生回复患者的评价
			public void AddLogDiscussData(Handler handler,String sno,String info){
				// The worker thread posts to this field.
				this.handler=handler;
				new AddLogDiscussData(sno, info).start();
			}
			private class AddLogDiscussData extends Thread{
				String sno,info;
				public AddLogDiscussData(String sno,String info){
					this.sno=sno;
					this.info=info;
				}
				public void run() {
					super.run();
					try {
						String methodName = "AddLogDiscussData";// 调用的方法名
						// 命名空间
						String sreviceUrl = "https://ws.example/WebService/DocService.asmx";
						String spaceName = "Doc";
						String soapAction = "Doc/" + methodName;
						// 调用方法
						HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
						// 指定WebService的命名空间和调用的方法名
						SoapObject soapObject = new SoapObject(spaceName, methodName);
						soapObject.addProperty("uid", "YOUR_UID");
						soapObject.addProperty("pwd", "YOUR_PWD");	
						// customerSno comes from the app-wide GlobalApplication.Sno, not from the
						// intent.
						soapObject.addProperty("customerSno",GlobalApplication.Sno);
						soapObject.addProperty("logSno",sno);
						soapObject.addProperty("contents",info);
						
						SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						soapserial.setOutputSoapObject(soapObject);
						// dotNet = true makes ksoap2 use the encoding that .NET ASMX services
						// expect.
						soapserial.dotNet = true;
						// IO and parse errors are only printed, and execution goes on to
						// getResponse.
						try {
							// 调用WebService
							httpSE.call(soapAction, soapserial);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						// 调用信息
						String result = null;
						try {
							// A SoapFault leaves result null, and the handler shows that as a
							// failure.
							result = soapserial.getResponse().toString();
						} catch (SoapFault e) {
							e.printStackTrace();
						}
						// The result string crosses to the UI thread through the handler.
						Message msg = handler.obtainMessage();
						msg.obj = result;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// The empty message has a null obj, so the handler shows the failure
						// toast.
						e.printStackTrace();
						// 网络请求失败时也通知handler（结果为空）
						handler.sendMessage(handler.obtainMessage());
					}
				}
			}
	
}
