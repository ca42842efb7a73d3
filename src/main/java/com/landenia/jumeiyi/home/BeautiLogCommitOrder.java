/*
 * Shows a booking form pre-filled from the launching intent's extras and submits the order to the
 * SOAP operation AddBeautifyProductSaleData. onCreate fills the fields and keeps typeS in step
 * with the coupon checkbox. On the submit button, onClick checks that name and phone are filled,
 * builds a Handler on the UI thread and starts a CreateCustomerBookOrder2 worker thread. The
 * worker reads the handler through the shared field and posts the raw response string to it, or
 * null when the call fails. The handler then toasts either success or the server's message.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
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

public class BeautiLogCommitOrder extends Activity implements View.OnClickListener{

	/**
	 * name and phone are typed by the user; project, expert, hospital, time and price are filled
	 * from intent extras in onCreate.
	 */
	private EditText name,phone,project,expert,hospital,time,price;
	private Button button;
	private CheckBox check;
	
	/**
	 * typeS is written only by the checkbox listener: "1" when checked and "0" when unchecked. It
	 * is sent as isUseCoupon.
	 */
	private String nameS,phoneS,projectS,expertS,hospitalS,timeS,priceS,typeS;
	
	/**
	 * Set on each valid submit click and again in CreateCustomerBookOrder2; the worker thread
	 * reads it from this field.
	 */
	private Handler handler;
	
	private ImageView back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.beauti_log_commit_order);		
		
		back=(ImageView) findViewById(R.id.back);
		
		name=(EditText) findViewById(R.id.name);
		phone=(EditText) findViewById(R.id.phone);
		project=(EditText) findViewById(R.id.project);
		expert=(EditText) findViewById(R.id.expert);
		hospital=(EditText) findViewById(R.id.hospital);
		time=(EditText) findViewById(R.id.time);
		price=(EditText) findViewById(R.id.price);
		button=(Button) findViewById(R.id.button);
		check=(CheckBox) findViewById(R.id.check);
		
		project.setText(getIntent().getStringExtra("BeautifyProName"));
		expert.setText(getIntent().getStringExtra("DoctorName"));
		hospital.setText(getIntent().getStringExtra("HospitalName"));
		price.setText(getIntent().getStringExtra("ProBookAmoumt"));
		time.setText(getIntent().getStringExtra("date"));
		
		button.setOnClickListener(this);
		back.setOnClickListener(this);
		
		// The listener reads check.isChecked() instead of the isChecked argument; both hold the
		// same state here.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(check.isChecked()){
					typeS="1";
				}else{
					typeS="0";
				}				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.button:
			// Only name and phone are checked, and only against the exact empty string; every
			// other value sent comes from intent extras.
			if(!"".equals(name.getText().toString()) && !"".equals(phone.getText().toString())){
				// The Handler is created here on the UI thread, so handleMessage runs on that
				// thread and may show toasts.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 请求失败时没有返回结果
						if (msg.obj == null) {
							Utils.shortToast(getBaseContext(), "提交失败");
							return;
						}
						Log.e(">AddBeautifyProductSaleData>",(String) msg.obj);
						try {
							// 预约成功后才提示成功，否则提示服务器返回的原因
							JSONObject object = new JSONObject((String) msg.obj);
							// A body such as {"state":"1"} toasts success, and
							// {"state":"0","msg":"X"} toasts X. A missing key throws
							// JSONException, which is only printed, so no toast appears.
							Utils.shortToast(getBaseContext(), "1".equals(object.getString("state")) ? "提交成功" : object.getString("msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				// ProductSno, date and HospitalSno are read from the intent when the click
				// happens; DoctorSno is read later inside the worker thread.
				CreateCustomerBookOrder2(handler, name.getText().toString(), phone.getText().toString(), 
						getIntent().getStringExtra("ProductSno"), getIntent().getStringExtra("date"), typeS,getIntent().getStringExtra("HospitalSno"));
			}else{
				Utils.shortToast(getBaseContext(), "请补全信息");
			}
			
			break;
		default:
			break;
		}
	}
		// CreateCustomerBookOrder2 下预订单
		public void CreateCustomerBookOrder2(Handler handler,String name,String phone,String proSno,String date,String type,String hospital){
			// The field is stored before start() so the worker, which reads the outer field, posts
			// to this handler.
			this.handler=handler;
			new CreateCustomerBookOrder2(name,phone, proSno, date, type,hospital).start();
		}
		/**
		 * One thread per submission; the form values are copied into fields so the worker never
		 * touches the views.
		 */
		private class CreateCustomerBookOrder2 extends Thread{
			String name,phone,proSno,date,type,hospital;
			public CreateCustomerBookOrder2(String name,String phone,String proSno,String date,String type,String hospital){
				this.name=name;
				this.phone=phone;
				this.proSno=proSno;
				this.date=date;
				this.type=type;
				this.hospital=hospital;
			}
			public void run() {
				super.run();
				try {
					// The SOAP action is the namespace, a slash and the method name, giving
					// "Doc/AddBeautifyProductSaleData".
					String methodName = "AddBeautifyProductSaleData";// 调用的方法名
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
					soapObject.addProperty("doctorSno",getIntent().getStringExtra("DoctorSno"));
					soapObject.addProperty("hospitalSno",hospital);
					soapObject.addProperty("proSno", proSno);
					soapObject.addProperty("bookDt",date);
					// isBookCar is always sent as "0".
					soapObject.addProperty("isBookCar","0");
					soapObject.addProperty("phoneNo", phone);
					soapObject.addProperty("trueName", name);	
					soapObject.addProperty("isUseCoupon", type);	

					
					SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					soapserial.setOutputSoapObject(soapObject);
					// dotNet = true makes ksoap2 use the encoding that .NET ASMX services expect.
					soapserial.dotNet = true;
					// IO and XML parse errors are only printed, and execution moves on to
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
						// A SoapFault leaves result null, which the handler shows as a failure.
						// Other exceptions here go to the outer catch.
						result = soapserial.getResponse().toString();
					} catch (SoapFault e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// 网络请求失败时也通知handler（结果为空）
					handler.sendMessage(handler.obtainMessage());
				}
			}
		}
}
