/*
 * Loads the customer's profile when the screen opens and saves edits back to the server. Both
 * directions run through CustomerCenterData, a worker thread that calls the SOAP method its caller
 * names, with the fixed account fields plus optional name/value pairs. The worker hands the raw
 * reply string to whichever Handler it was given. handlerGetCustomerCenterData fills the five
 * inputs from the reply's customerData array, while handlerSendCustomerCenterData closes the
 * screen when state is "1". The load is started last in onCreate, after all views are found and
 * both handlers exist.
 */
package com.landenia.jumeiyi.ucustomer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;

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
 * 我的资料：GetCustomerCenterData 读出姓名、性别、年龄、手机，SendCustomerCenterData 保存
 */
public class CustomerEdit extends Activity implements View.OnClickListener {

	private EditText name;
	private RadioGroup sex;
	private EditText age;
	private EditText ageType;
	private EditText phone;

	/**
	 * Both are created on the main thread in onCreate, so replies from the worker are handled
	 * where views may be changed.
	 */
	private Handler handlerGetCustomerCenterData;
	private Handler handlerSendCustomerCenterData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_edit);

		name = (EditText) findViewById(R.id.name);
		sex = (RadioGroup) findViewById(R.id.sex);
		age = (EditText) findViewById(R.id.age);
		ageType = (EditText) findViewById(R.id.agetype);
		phone = (EditText) findViewById(R.id.phone);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		handlerGetCustomerCenterData = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					return;
				}
				try {
					// Each element of customerData overwrites the same five inputs, so with
					// several entries the last one stays on screen; an empty array leaves the
					// inputs untouched.
					JSONArray listArray = new JSONObject((String) msg.obj).getJSONArray("customerData");
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject customer = listArray.getJSONObject(i);
						name.setText(customer.getString("Name"));
						// SexType "1" checks male; any other value checks female.
						sex.check("1".equals(customer.getString("SexType")) ? R.id.male : R.id.female);
						age.setText(customer.getString("AgeCount"));
						ageType.setText(customer.getString("AgeType"));
						phone.setText(customer.getString("CellPhone"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		handlerSendCustomerCenterData = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">SendCustomerCenterData<<<<<<<<<<<<<", (String) msg.obj);
					// Only state "1" counts as saved; otherwise the server's msg is shown and the
					// screen stays open so the user can try again.
					if ("1".equals(object.getString("state"))) {
						Utils.shortToast(getBaseContext(), "保存成功");
						finish();
					} else {
						Utils.shortToast(getBaseContext(), object.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// The worker keeps the handler reference it is given, so it is started only after that
		// handler has been assigned.
		new CustomerCenterData(handlerGetCustomerCenterData, "GetCustomerCenterData").start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save:
			// Only the name is required; an empty age or phone is sent as an empty string.
			if ("".equals(name.getText().toString().trim())) {
				Utils.shortToast(getBaseContext(), "姓名不能为空");
				break;
			}
			// Arguments alternate between names and values. sexType is "1" only when male is
			// checked, and "0" otherwise, including when no button is checked and the id is -1.
			new CustomerCenterData(handlerSendCustomerCenterData, "SendCustomerCenterData",
					"trueName", name.getText().toString(),
					"sexType", sex.getCheckedRadioButtonId() == R.id.male ? "1" : "0",
					"ageCount", age.getText().toString(),
					"ageType", ageType.getText().toString(),
					"cellPhone", phone.getText().toString()).start();
			break;
		default:
			break;
		}
	}

	// 读取或保存客户资料：properties 为参数名与值
	private class CustomerCenterData extends Thread {
		Handler handler;
		String methodName;
		/**
		 * Flat name/value pairs, where each even index holds a parameter name and the next index
		 * holds its value; the load call passes none.
		 */
		String[] properties;

		public CustomerCenterData(Handler handler, String methodName, String... properties) {
			this.handler = handler;
			this.methodName = methodName;
			this.properties = properties;
		}

		@Override
		public void run() {
			super.run();
			try {
				String sreviceUrl = "http://api.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");
				// Added after the three fixed fields, two strings at a time, so the save call's
				// ten strings become five parameters. An odd count would read past the end, and
				// the thread would stop in the outer catch without sending a message.
				for (int i = 0; i < properties.length; i += 2) {
					soapObject.addProperty(properties[i], properties[i + 1]);
				}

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
					// A SOAP fault leaves result null, and both handlers return early on a null
					// obj.
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);

			} catch (Exception e) {
				// Any other error ends the thread with no message, so the screen neither fills nor
				// closes.
				e.printStackTrace();
			}
		}
	}
}
