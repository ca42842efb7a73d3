/*
 * Shows and sends the text chat between one customer and one doctor, named by the doctorSno and
 * customerSno intent extras. Each network call runs on a one-shot thread that calls a SOAP method
 * on DocService and hands the response string to a Handler made in onCreate. That Handler runs on
 * the main thread and updates the views. The fetch handler rebuilds listData from the JSON ret
 * array and sets a new ChatListAdapter, which reads listData directly. Fetches run at start, after
 * each send, when the input is tapped, and every 20 seconds from RefrshList until onDestroy clears
 * refreshing.
 */
package com.landenia.jumeiyi.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * 与医生对话
 * 
 */
public class Chat extends Activity implements View.OnClickListener {
	private ImageView back;
	private ListView listView;
	private EditText message;
	private Button send;
	private TextView title;
	private Handler handlerGetDoctorCustomerTalkData;
	/**
	 * Replaced, not changed in place, by each fetch response; ChatListAdapter reads this field, so
	 * it always sees the list current at the time it is asked.
	 */
	private List<Map<String, String>> listData;
	private ChatListAdapter listAdapter;
	private Handler handlerSendDoctorCustomerTalkData;
	private String customerSnoS;
	private String doctorSnoS;
	private String fromTpeS;
	private String type;
	private String typeS;
	private LinearLayout ll_root;
	private LinearLayout ll_chat;
	/**
	 * Written on the main thread in onDestroy and read by the RefrshList thread; volatile makes
	 * the write visible there so the polling loop ends.
	 */
	private volatile boolean refreshing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_to_doctor);
		back = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listView);
		send = (Button) findViewById(R.id.send);
		message = (EditText) findViewById(R.id.message);
		title = (TextView) findViewById(R.id.title);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);

		title.setText(getIntent().getStringExtra("title"));
		doctorSnoS = getIntent().getStringExtra("doctorSno");
		customerSnoS = getIntent().getStringExtra("customerSno");
		fromTpeS = getIntent().getStringExtra("fromType");
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(message.getWindowToken(), 0);

		// Created on the main thread with no looper given, so it is bound to the main looper and
		// may touch the list view; the worker threads only post messages to it.
		handlerGetDoctorCustomerTalkData = new Handler() {
			public void handleMessage(Message msg) {
				// no response, e.g. when the request failed
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					Log.e(">TalkData<<<<<<<<<<<<<", (String) msg.obj);
					// A missing key in any entry makes getString throw; the exception is caught
					// below and no new adapter is set for that response.
					listData = new ArrayList<>();
					JSONArray array = jsonObject.getJSONArray("ret");
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<>();
						JSONObject talk = array.getJSONObject(i);
						map.put("CreateDt", talk.getString("CreateDt"));
						map.put("CustomerName",
								talk.getString("CustomerName"));
						map.put("CustomerSno",
								talk.getString("CustomerSno"));
						map.put("DoctorName", talk.getString("DoctorName"));
						map.put("DoctorSno", talk.getString("DoctorSno"));
						map.put("FileType", talk.getString("FileType"));
						map.put("FromType", talk.getString("FromType"));
						map.put("IsReturn", talk.getString("IsReturn"));
						map.put("PicSrc", talk.getString("PicSrc"));
						map.put("Sno", talk.getString("Sno"));
						map.put("TextInfo", talk.getString("TextInfo"));
						map.put("VideoSrc", talk.getString("VideoSrc"));
						map.put("VoiceSrc", talk.getString("VoiceSrc"));
						map.put("CustomerPic",
								talk.getString("CustomerPic"));
						map.put("DoctorPic",
								talk.getString("DoctorPic"));
						listData.add(map);
					}
					// 数据倒序
					Collections.reverse(listData);
					// After the reversal, a ret array holding c, b, a is shown as a, b, c. A fresh
					// adapter per response, rather than a change notification, makes the list
					// redraw from the new listData.
					listAdapter = new ChatListAdapter(getBaseContext());
					listView.setAdapter(listAdapter);
					listView.setSelectionFromTop(listView.getCount() - 1, 0);// 刷新则滚动到最下位置
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// First load of the conversation; its result arrives later through the handler above.
		GetDoctorCustomerTalkData(handlerGetDoctorCustomerTalkData,
				doctorSnoS, customerSnoS, fromTpeS);

		handlerSendDoctorCustomerTalkData = new Handler() {
			public void handleMessage(Message msg) {
				// no response, e.g. when the request failed
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">SendTalkData<<<", (String) msg.obj);
					// the input is cleared only once the message is stored; else it stays to be sent again
					if ("1".equals(object.optString("state"))) {
						message.setText("");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Starts the 20-second poll, which runs until onDestroy sets refreshing to false.
		new RefrshList().start();
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		message.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// stops the periodic refresh thread
		refreshing = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.send:
			// Text made only of spaces is not empty, so it passes this check and is sent.
			if ((message.getText().toString().isEmpty())
					|| ("".equals(message.getText().toString()))) {
				Toast.makeText(getApplication(), "不能发送空消息", Toast.LENGTH_SHORT)
						.show();
			} else {
				SendDoctorCustomerTalkData(handlerSendDoctorCustomerTalkData,
						doctorSnoS, customerSnoS, fromTpeS, message.getText()
								.toString());
				// This fetch runs on its own thread alongside the send, so it may return before
				// the server has stored the new message; a later fetch then shows it.
				GetDoctorCustomerTalkData(handlerGetDoctorCustomerTalkData,
						doctorSnoS, customerSnoS, fromTpeS);
			}
			break;
		case R.id.message:
			// Tapping the input field reloads the conversation.
			GetDoctorCustomerTalkData(handlerGetDoctorCustomerTalkData,
					doctorSnoS, customerSnoS, fromTpeS);
			break;

		}
	}

	/**
	 * Stores the handler in the field that the worker thread posts to, then starts one fetch
	 * thread. Every call in this class passes the same handler, so the field keeps its value.
	 */
	public void GetDoctorCustomerTalkData(
			Handler handlerGetDoctorCustomerTalkData, String doctorSno,
			String customerSno, String fromType) {
		this.handlerGetDoctorCustomerTalkData = handlerGetDoctorCustomerTalkData;
		new GetDoctorCustomerTalkData(doctorSno, customerSno, fromType).start();
	}

	/**
	 * Stores the handler the send thread posts its reply to, then starts one send thread carrying
	 * the text in info.
	 */
	public void SendDoctorCustomerTalkData(
			Handler handlerSendDoctorCustomerTalkData, String doctorSno,
			String customerSno, String fromType, String info) {
		this.handlerSendDoctorCustomerTalkData = handlerSendDoctorCustomerTalkData;
		new SendDoctorCustomerTalkData(doctorSno, customerSno, fromType, info)
				.start();
	}

	/**
	 * One-shot thread: each start makes one SOAP call and posts one message, or none if an
	 * exception reaches the outer catch.
	 */
	private class GetDoctorCustomerTalkData extends Thread {
		String doctorSno;
		String customerSno;
		String fromType;

		public GetDoctorCustomerTalkData(String doctorSno, String customerSno,
				String fromType) {
			this.doctorSno = doctorSno;
			this.customerSno = customerSno;
			this.fromType = fromType;
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetDoctorCustomerTalkData";
				String sreviceUrl = "https://api.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("customerSno", customerSno);
				soapObject.addProperty("doctorSno", doctorSno);
				// Asks for page 1 with a page size of 1000, so up to 1000 messages come back in
				// one response.
				soapObject.addProperty("strPageindex", "1");
				soapObject.addProperty("strPagesize", "1000");
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Uses the .NET encoding style that an asmx service expects.
				soapserial.dotNet = true;
				try {
					// A transport or parse error is only logged; the run goes on, and getResponse
					// below then decides the result.
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// Stays null when the service returns a SOAP fault; the null is still posted, and
				// the handler ignores it.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault soapFault) {
					soapFault.printStackTrace();
				}
				// Reads the handler field at the end of the run, so it posts to whatever handler
				// was stored last.
				Message msg = handlerGetDoctorCustomerTalkData
						.obtainMessage();
				msg.obj = result;
				handlerGetDoctorCustomerTalkData.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One-shot thread that posts the typed text as a new message and passes the service's reply
	 * string to the send handler.
	 */
	private class SendDoctorCustomerTalkData extends Thread {
		String doctorSno;
		String customerSno;
		String fromType;
		String info;

		public SendDoctorCustomerTalkData(String doctorSno,
				String customerSno, String fromType, String info) {
			this.doctorSno = doctorSno;
			this.customerSno = customerSno;
			this.fromType = fromType;
			this.info = info;
		}

		@Override
		public void run() {
			super.run();
			try {

				String methodName = "SendDoctorCustomerTalkData";
				String sreviceUrl = "https://api.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("customerSno", customerSno);
				soapObject.addProperty("doctorSno", doctorSno);
				// 来源类型
				soapObject.addProperty("fromType", GlobalApplication.Doctor2Customer);
				// 文件类型
				soapObject.addProperty("fileType", GlobalApplication.typeText);
				// 聊天文字
				soapObject.addProperty("textInfo", info);
				// 文件地址
				soapObject.addProperty("data", "");
				// Sent as empty strings; this request carries only the text in info.
				soapObject.addProperty("fileTypeName", "");
				soapObject.addProperty("noticeDt", "");
				soapObject.addProperty("orderDetailSno", "");
				// 最后信息编号
				soapObject.addProperty("lastInfoSno", "");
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
				// Null on a SOAP fault; the send handler then leaves the input text in place so it
				// can be sent again.
				String result = null;
				try {
					result = soapserial.getResponse().toString();
					Log.e("test", result);

				} catch (SoapFault soapFault) {
					soapFault.printStackTrace();
				}
				Message msg = handlerSendDoctorCustomerTalkData
						.obtainMessage();
				msg.obj = result;
				handlerSendDoctorCustomerTalkData.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inner, non-static class, so it reads the enclosing Chat's listData; getCount and getView use
	 * whatever list that field holds when they run.
	 */
	public class ChatListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;

		public ChatListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and finds its child views only when no recycled view is given;
			// otherwise the holder from the tag is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_to_doctor_list_item,
						null);
				holder = new ViewHolder();
				holder.to_content = (TextView) convertView
						.findViewById(R.id.to_content);
				holder.to_date = (TextView) convertView.findViewById(R.id.to_date);
				holder.from_content = (TextView) convertView
						.findViewById(R.id.from_content);
				holder.from_date = (TextView) convertView.findViewById(R.id.from_date);
				holder.from = (RelativeLayout) convertView.findViewById(R.id.from);
				holder.to = (RelativeLayout) convertView.findViewById(R.id.to);
				holder.from_pic = (ImageView) convertView.findViewById(R.id.from_pic);
				holder.to_pic = (ImageView) convertView.findViewById(R.id.to_pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both bubbles get the same text and time; the FromType check below decides which one
			// is visible.
			holder.from_content.setText(listData.get(position).get("TextInfo"));
			holder.from_date.setText(listData.get(position).get("CreateDt"));
			holder.to_content.setText(listData.get(position).get("TextInfo"));
			holder.to_date.setText(listData.get(position).get("CreateDt"));
			// Shows the user placeholder while loading, for an empty URI and on failure, and
			// caches in memory and on disk; the options are built again on each getView call.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.user)
					.showImageForEmptyUri(R.drawable.user)
					.showImageOnFail(R.drawable.user).cacheInMemory()
					.cacheOnDisc().build();
			String customerPic = listData.get(position).get("CustomerPic");
			if ((customerPic != null) && (!"".equals(customerPic))) {
				if (customerPic.toLowerCase().indexOf("http://") != 0) {
					customerPic = "http://api.example/" + customerPic;
				}
				ImageLoader.getInstance().displayImage(customerPic, holder.from_pic,
						options);
			}
			String doctorPic = listData.get(position).get("DoctorPic");
			if ((doctorPic != null) && (!"".equals(doctorPic))) {
				if (doctorPic.toLowerCase().indexOf("http://") != 0) {
					doctorPic = "http://api.example/" + doctorPic;
				}
				ImageLoader.getInstance().displayImage(doctorPic, holder.to_pic,
						options);
			}
			// Rows whose FromType equals Doctor2Customer show the to bubble; any other value,
			// including a missing key, shows the from bubble. Both visibilities are set each time
			// so that a recycled row never shows both.
			if (GlobalApplication.Doctor2Customer.equals(listData.get(position).get("FromType"))) {
				holder.from.setVisibility(View.GONE);
				holder.to.setVisibility(View.VISIBLE);
			} else {
				holder.from.setVisibility(View.VISIBLE);
				holder.to.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView from_content;
			TextView from_date;
			TextView to_content;
			TextView to_date;
			ImageView from_pic;
			ImageView to_pic;
			RelativeLayout from;
			RelativeLayout to;
		}
	}

	/**
	 * Polls every 20 seconds: it sleeps first, then starts one fetch, and checks refreshing before
	 * each round.
	 */
	private class RefrshList extends Thread {
		@Override
		public void run() {
			super.run();
			while (refreshing) {
				// An interrupt only cuts the sleep short and is logged; the loop goes on while
				// refreshing is true.
				try {
					Thread.sleep(20*1000);
					GetDoctorCustomerTalkData(handlerGetDoctorCustomerTalkData,
							doctorSnoS, customerSnoS, fromTpeS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
