/*
 * Shows the customer's surgery reminder text for the current day. onCreate formats today's date,
 * creates a main-thread Handler and starts a worker thread that calls the
 * GetCustomerBeautifyOrderNoticeData SOAP operation with that date. The thread posts the raw
 * response to the Handler, which reads TextInfo values from the ret array into a single TextView.
 * The back image closes the screen.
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
import android.widget.TextView;

import com.landenia.jumeiyi.R;

import java.io.IOException;
import java.util.Calendar;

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
 * 手术提醒
 */
public class CustomerRemind extends Activity implements View.OnClickListener{

	private ImageView back;
	private Handler handler;
	private TextView text;
	
	/**
	 * Set once in onCreate from the device calendar and used only to build date.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private String date;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_remind);
		
		back = (ImageView) findViewById(R.id.back);
		text = (TextView) findViewById(R.id.text);
		
		// 获取手术提醒
		final Calendar c = Calendar.getInstance();  
        mYear = c.get(Calendar.YEAR); //获取当前年份  
        // Calendar.MONTH counts from 0, hence the +1, so month index 2 becomes 3.
        mMonth = c.get(Calendar.MONTH) + 1;//获取当前月份  
        mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码 
        // The parts are joined without zero padding, so month 3 and day 5 give a string ending in
        // -3-5, not -03-05.
        date = mYear + "-" + mMonth + "-" + mDay;
        
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">GetCustomerBeautifyOrderNoticeData<<<<<<<<<<<<<", (String) msg.obj);
					
					JSONArray listArray = object.getJSONArray("ret");
					// Each entry overwrites the same TextView, so only the last TextInfo stays
					// visible; an empty array leaves the text as the layout set it.
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject project = listArray.getJSONObject(i);
						text.setText(project.getString("TextInfo"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Runs after handler is assigned, since the worker thread reads that field when posting.
		GetCustomerBeautifyOrderNoticeData(handler, date);
		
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
	
	// 手术提醒
	public void GetCustomerBeautifyOrderNoticeData(Handler handler, String date) {
		this.handler = handler;
		new GetCustomerBeautifyOrderNoticeData(date).start();
	}

	private class GetCustomerBeautifyOrderNoticeData extends Thread {
		String date;
		public GetCustomerBeautifyOrderNoticeData(String date) {
			this.date = date;
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetCustomerBeautifyOrderNoticeData";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PWD");
				soapObject.addProperty("customerSno","YOUR_CUSTOMER_SNO");
				// noticeDt carries the date built in onCreate, and the remaining properties are
				// sent as empty strings.
				soapObject.addProperty("noticeDt", date);
				soapObject.addProperty("doctorSno", "");
				soapObject.addProperty("orderDetailSno", "");
				soapObject.addProperty("strPageindex", "");
				soapObject.addProperty("strPagesize", "");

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
					// A SoapFault posts a null result, which the Handler ignores. Other exceptions
					// go to the outer catch and nothing is posted.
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
