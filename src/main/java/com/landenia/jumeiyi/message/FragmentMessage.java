/*
 * Doctor-side fragment listing customer conversation messages. onCreateView inflates the layout
 * and finds the views; onActivityCreated builds a main-thread Handler, starts a background SOAP
 * request for GetDoctorCustomerTalkData and wires the listeners, and onResume starts another
 * request, so a first display sends two. Each worker thread posts its response string, or null on
 * a SOAP fault, to the Handler, which parses the "ret" array into listData and sets a fresh inner
 * adapter. The adapter has no data of its own and reads the fragment's listData on every call.
 * Tapping a row opens Chat for that row's doctor and customer.
 */
package com.landenia.jumeiyi.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.chat.Chat;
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

/**
 * 医生端消息列表
 *
 */
public class FragmentMessage extends Fragment implements OnItemClickListener,OnClickListener{
	
	private ImageView back;
	private ListView listView;
	//适配器
	private UDoctorMessageListAdapter listAdapter;
	//数据
	private List<Map<String, String>> listData;
	/**
	 * Set in onActivityCreated and again by GetDoctorCustomerTalkData; worker threads read this
	 * field when they post their result.
	 */
	private Handler handler;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//请求失败时没有数据
				if (msg.obj == null) {
					// A failed request leaves the list showing whatever it showed before.
					return;
				}
				// Any missing key makes getString throw JSONException and drops the whole
				// response, though listData may already hold the rows parsed before the error.
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e("MineData2", (String) msg.obj);
					
					JSONArray listArray;
					JSONObject project;
						//----------数据
					listData = new ArrayList<Map<String, String>>();
					// Expects a reply shaped like {"ret":[{...},...]}; each element becomes one
					// map keyed by its JSON field names.
					listArray = object.getJSONArray("ret");
					for (int i = 0; i < listArray.length(); i++) {
						project = listArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String,String>();
						map.put("CreateDt", project.getString("CreateDt"));
						map.put("CustomerName", project.getString("CustomerName"));
						map.put("CustomerSno", project.getString("CustomerSno"));
						map.put("DoctorName", project.getString("DoctorName"));
						map.put("DoctorSno", project.getString("DoctorSno"));
						map.put("FileType", project.getString("FileType"));
						map.put("FromType", project.getString("FromType"));
						map.put("IsReturn", project.getString("IsReturn"));
						map.put("PicSrc", project.getString("PicSrc"));
						map.put("Sno", project.getString("Sno"));
						map.put("TextInfo", project.getString("TextInfo"));
						map.put("VideoSrc", project.getString("VideoSrc"));
						map.put("VoiceSrc", project.getString("VoiceSrc"));
						
						listData.add(map);
						Log.e("PicSrc", project.getString("DoctorName"));
					}
						//------适配器
					//列表的context，界面离开后getActivity()为空
					listAdapter = new UDoctorMessageListAdapter(listView.getContext());
					listView.setAdapter(listAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		};
		// The request is started only after the Handler exists; back and listView are already set
		// because onCreateView runs before onActivityCreated.
		GetDoctorCustomerTalkData(handler);
		listView.setOnItemClickListener(this);//监听列表
		
		back.setOnClickListener(this);//监听返回按钮
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.udoctor_message, null);
		//获取组件id
		back = (ImageView)view.findViewById(R.id.back);//返回
		
		listView = (ListView)view.findViewById(R.id.listview);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after the first onActivityCreated, so the first display sends
		// two requests and later resumes refresh the list.
		GetDoctorCustomerTalkData(handler);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes listData directly, which matches the rows because getView draws
		// listData in the same order.
		Intent intent = new Intent(this.getActivity(), Chat.class);
		intent.putExtra("doctorSno", listData.get(position).get("DoctorSno"));
		intent.putExtra("customerSno", listData.get(position).get("CustomerSno"));
		// This fixed fromType value is passed to Chat unchanged.
		intent.putExtra("fromType", "20150213142231226");
		intent.putExtra("title", listData.get(position).get("CustomerName"));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			//返回
			getFragmentManager().popBackStack();//结束类似于返回
			break;
		}
	}
	/**
	 * 适配器 列表数据显示
	 */
	public class UDoctorMessageListAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater = null;// 动态布局映射
		public UDoctorMessageListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// The count is read from listData on each call, so it follows whichever list the
			// Handler stored last.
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
		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
				// Rows are recycled: a new view and ViewHolder are made only when there is no
				// convertView, otherwise the holder saved in its tag is reused.
				if (convertView == null) {
				convertView = inflater.inflate(R.layout.udoctor_message_list_item,null);//映射列表布局
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);//名字
				holder.date = (TextView)convertView.findViewById(R.id.date);//日期
				holder.state = (TextView)convertView.findViewById(R.id.state);//状态
				holder.content = (TextView)convertView.findViewById(R.id.content);//内容
				convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.name.setText(listData.get(position).get("CustomerName"));
				holder.name.setTextColor(Color.parseColor("#333333"));
				holder.date.setText(listData.get(position).get("CreateDt"));
				// IsReturn "0" shows the unreplied label in teal and "1" shows the replied label
				// in grey.
				if ("0".equals(listData.get(position).get("IsReturn"))) {
					holder.state.setText("未回复");
					holder.state.setTextColor(Color.parseColor("#00c5bb"));
				}
				if ("1".equals(listData.get(position).get("IsReturn"))) {
					holder.state.setText("已回复");
					holder.state.setTextColor(Color.parseColor("#999999"));
				}
				holder.content.setText(listData.get(position).get("TextInfo"));
				holder.content.setTextSize(15);
				//*******************************文字大小****************************//
				holder.content.setTextSize(15);
				return convertView;
		}
		//列表项控件
		class ViewHolder { 
			TextView name,date,state,content;

		}
	}
	
	//发起获取数据事件
	public void GetDoctorCustomerTalkData(Handler handler) {
		// Each call starts its own thread and request; replies reach the Handler in the order the
		// requests finish.
		this.handler = handler;
		new GetDoctorCustomerTalkData().start();
	}
	@SuppressWarnings("deprecation")
	private class GetDoctorCustomerTalkData extends Thread {
		public GetDoctorCustomerTalkData(){}
			@Override
			public void run() {
				super.run();
				// Any exception other than those caught inside ends the thread without posting, so
				// the list is left as it was.
				try {
					//命名空间
					String NAMESPACE = "Doc";
					//方法名
					String METHOD_NAME ="GetDoctorCustomerTalkData";
					//WebService地址
					String URL = "https://soap.example/WebService/DocService.asmx";
					//调用哪个方法
					String SOAP_ACTION=NAMESPACE+"/"+METHOD_NAME;
					//通过标准的http协议（post）调用WebService
					// 创建HttpTransportSE对象，传递WebService服务器地址
					HttpTransportSE httpSE = new HttpTransportSE(URL);
					// 创建SoapObject对象
					SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
					soapObject.addProperty("uid", "YOUR_UID");
					soapObject.addProperty("pwd", "YOUR_PASSWORD");
					soapObject.addProperty("strPageindex", "1");
					// Only the first page, of at most 50 conversations, is requested.
					soapObject.addProperty("strPagesize", "50");
					// The doctor number is read from GlobalApplication.Sno when the thread runs.
					soapObject.addProperty("doctorSno", GlobalApplication.Sno);
					// 生成调用WebService方法的SOAP请求信息, 并指定	SOAP的版本
					SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					soapserial.setOutputSoapObject(soapObject);
					// dotNet makes ksoap2 encode the request in the form ASP.NET web services
					// expect.
					soapserial.dotNet = true; //使用.Net协议
					try {
						// Transport and XML errors are only printed; execution still goes on to
						// getResponse.
						httpSE.call(SOAP_ACTION, soapserial);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					// Stays null when getResponse throws a SoapFault, so the Handler returns
					// early.
					String str = null;
					try {
						str = soapserial.getResponse().toString();
					} catch (SoapFault e) {
						e.printStackTrace();
					}
					//子程序通过Handler向主程序发送信息。
					Message message = handler.obtainMessage();
					message.obj = str;
					handler.sendMessage(message);
				}catch (Exception e) {
					e.printStackTrace();
				}
			};
		}
	

}
