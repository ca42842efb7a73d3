/*
 * Lets the user pick a date and a free time slot for a doctor, then passes the choice on to
 * BeautiLogCommitOrder. onCreate starts a GetDoctorTimeSetBySno worker for today, and the
 * DatePicker listener starts another one on each date change. The worker posts the raw SOAP
 * response to a handler on the UI thread. That handler merges the doctor's slots ("timeData") with
 * the booked ones ("ret") and shows them in the grid. Tapping a free slot builds the time string
 * from the current sYear/sMonth/sDay fields. The commit button copies the launching intent's
 * extras, plus that time, into the next activity.
 */
package com.landenia.jumeiyi.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.CheckDoctorTimeGridAdapter;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class CheckDoctorTime extends Activity implements View.OnClickListener{
	
	private ImageView cancel,commit;
	private DatePicker picker;
	private GridView gridView;
	
	private CheckDoctorTimeGridAdapter gridAdapter;
	/**
	 * listData holds one map per slot with HourCount, MinuteCount and State, where State "1" means
	 * booked. listData2 holds the booked slots taken from "ret".
	 */
	private List<Map<String, String>> listData,listData2;
	private Map<String, String>map,map1;
	
	private Calendar calendar;
	/**
	 * The date parts are kept as unpadded strings with a 1-based month, for example month "3" and
	 * day "5".
	 */
	private String sYear,sMonth,sDay,sType,time;
	
	private Handler handlerGetDoctorTimeSetBySno,handlerSetDoctorTime;
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.home_check_doctor_time);
		
		cancel=(ImageView) findViewById(R.id.cancel);
		commit=(ImageView) findViewById(R.id.commit);
		gridView=(GridView) findViewById(R.id.gridview);
		picker=(DatePicker) findViewById(R.id.datapicker);
		
		calendar = Calendar.getInstance();
		sYear=""+calendar.get(Calendar.YEAR);
	    // Calendar.MONTH counts from 0, so 2 becomes "3".
	    sMonth=""+(calendar.get(Calendar.MONTH)+1);
	    sDay=""+calendar.get(Calendar.DAY_OF_MONTH);
	    
	    
	    // Created on the UI thread in onCreate, so the JSON parsing and the grid update run there.
	    handlerGetDoctorTimeSetBySno=new Handler(){			
			@Override
			public void handleMessage(Message msg) {				
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object=new JSONObject((String)msg.obj);
					Log.e(">GetDoctorTimeSetBySno>", (String)msg.obj);
					// listData is rebuilt for each response, so the grid shows only the date whose
					// reply arrived last.
					listData=new ArrayList<Map<String,String>>();
					JSONArray listArray1=object.getJSONArray("timeData");
					for(int i=0;i<listArray1.length();i++){
						JSONObject project =listArray1.getJSONObject(i);
						map=new HashMap<String, String>();
						map.put("HourCount",project.getString("HourCount"));
						map.put("MinuteCount",project.getString("MinuteCount"));
						// Every slot starts free, with State "0"; the loop below marks booked
						// ones.
						map.put("State","0");
						listData.add(map);
					}
					Utils.printLog("listDataSize", ""+listData.size());
					
					// Only HourCount and MinuteCount of these entries are read, in the matching
					// loop below.
					listData2=new ArrayList<Map<String,String>>();
					JSONArray listArray2=object.getJSONArray("ret");
					for(int i=0;i<listArray2.length();i++){
						JSONObject project =listArray2.getJSONObject(i);
						Map<String, String> map= new HashMap<String, String>();
						map.put("HourCount",project.getString("HourCount"));
						map.put("MinuteCount",project.getString("MinuteCount"));
						map.put("state", "1");
						listData2.add(map);
					}
					Utils.printLog("listDataSize", ""+listData2.size());
					// 已被预约的时间段标记为State=1
					for(int i=0;i<listData.size();i++){
						for(int j=0;j<listData2.size();j++){
							map1=listData.get(i);
							if(listData2.get(j).get("HourCount").equals(listData.get(i).get("HourCount"))&& listData2.get(j).get("MinuteCount").equals(listData.get(i).get("MinuteCount"))){
								listData.get(i).put("State", "1");
							}
						}
					}
					
					// A new adapter is built for each response.
					gridAdapter=new CheckDoctorTimeGridAdapter(getBaseContext(), listData);
					gridView.setAdapter(gridAdapter);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
	    // The first fetch uses today's date and the DoctorSno extra.
	    GetDoctorTimeSetBySno(handlerGetDoctorTimeSetBySno, sYear, sMonth, sDay,getIntent().getStringExtra("DoctorSno"));
	    
	    // This handler only parses and logs the response and changes nothing on screen.
	    handlerSetDoctorTime=new Handler(){			
			@Override
			public void handleMessage(Message msg) {				
				try {
					new JSONObject((String)msg.obj);
					Log.e(">SetDoctorTime>", (String)msg.obj);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
	    
	    
	    
	    // DatePicker的月份从0开始
	    picker.init(Integer.parseInt(sYear), Integer.parseInt(sMonth)-1, Integer.parseInt(sDay),
				new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int ssyear, int ssmonthOfYear,
							int ssdayOfMonth) {
						// The fields are updated so that a later grid tap builds its time with the
						// newly chosen date.
						sYear=""+ssyear;
						sMonth=""+(ssmonthOfYear+1);
						sDay=""+ssdayOfMonth;
						GetDoctorTimeSetBySno(handlerGetDoctorTimeSetBySno, ""+ssyear,""+(ssmonthOfYear+1), ""+ssdayOfMonth,getIntent().getStringExtra("DoctorSno"));
						Utils.printLog("DoctorTimPicker", ""+ssyear+"年"+(ssmonthOfYear+1)+"月"+(ssdayOfMonth)+"日");
						
					}
				});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!"1".equals(listData.get(position).get("State"))){
					sType="1";
				}else{
					// 已被预约的时间段不能选
					return;
				}
				// For month "3", day "5" and a slot of "9"/"30", time ends in "-3-5 9:30"; no zero
				// padding is added.
				time=sYear+"-"+sMonth+"-"+sDay+" "+listData.get(position).get("HourCount")+":"+listData.get(position).get("MinuteCount");
				Utils.printLog("CheckDoctorTime", time);
				
				
			}
		});
	    
		commit.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// ProName is passed on as BeautifyProName, and time as "date". The "date" value is
			// whatever the last free-slot tap set.
			intent=new Intent(getBaseContext(), BeautiLogCommitOrder.class);
			intent.putExtra("BeautifyProName", getIntent().getStringExtra("ProName"));
			intent.putExtra("DoctorName", getIntent().getStringExtra("DoctorName"));
			intent.putExtra("HospitalName", getIntent().getStringExtra("HospitalName"));
			intent.putExtra("HospitalSno", getIntent().getStringExtra("HospitalSno"));
			intent.putExtra("date", time);
			intent.putExtra("ProductSno", getIntent().getStringExtra("ProductSno"));
			intent.putExtra("DoctorSno", getIntent().getStringExtra("DoctorSno"));
			startActivity(intent);
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
		//GetDoctorTimeSetBySno  获取医生时间设置
		public void GetDoctorTimeSetBySno(Handler handlerGetDoctorTimeSetBySno,String year,String month,String day,String doctorSno){
			// The handler is stored in the field that the worker thread reads.
			this.handlerGetDoctorTimeSetBySno=handlerGetDoctorTimeSetBySno;
			new GetDoctorTimeSetBySno(year, month, day,doctorSno).start();
		}
		private class GetDoctorTimeSetBySno extends Thread{
			String year,month,day,doctorSno;
			public GetDoctorTimeSetBySno(String year,String month,String day,String doctorSno){
				this.year=year;
				this.month=month;
				this.day=day;
				this.doctorSno=doctorSno;
			}
			public void run() {
				super.run();
				try {
					String methodName = "GetDoctorTimeSetBySno";// 调用的方法名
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
					// customerSno is sent as an empty string.
					soapObject.addProperty("customerSno","");
					soapObject.addProperty("doctorSno", doctorSno);
					// year, month and day are sent as the unpadded strings built by the caller,
					// with a 1-based month.
					soapObject.addProperty("yearCount",year);
					soapObject.addProperty("monthCount",month);
					soapObject.addProperty("dayCount", day);
					
					SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					soapserial.setOutputSoapObject(soapObject);
					soapserial.dotNet = true;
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
						result = soapserial.getResponse().toString();
					} catch (SoapFault e) {
						e.printStackTrace();
					}
					// result is null when the call or getResponse failed, and the handler then
					// returns early. An exception that reaches the outer catch sends no message,
					// so the grid keeps its old contents.
					Message msg = handlerGetDoctorTimeSetBySno.obtainMessage();
					msg.obj = result;
					handlerGetDoctorTimeSetBySno.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		//SetDoctorTime  设置医生时间
		public void SetDoctorTime(Handler handlerSetDoctorTime,String year,String month,String day,String hour,String min,String type){
			this.handlerSetDoctorTime=handlerSetDoctorTime;
			new SetDoctorTime(year, month, day,hour,min,type).start();
		}
		private class SetDoctorTime extends Thread{
			String year,month,day,min,hour,type;
			public SetDoctorTime(String year,String month,String day,String hour,String min,String type){
				this.year=year;
				this.month=month;
				this.day=day;
				this.min=min;
				this.hour=hour;
				this.type=type;
			}
			public void run() {
				super.run();
				try {
					String methodName = "SetDoctorTime";// 调用的方法名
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
					// doctorSno here comes from GlobalApplication.Sno, not from the intent.
					soapObject.addProperty("doctorSno", GlobalApplication.Sno);
					soapObject.addProperty("yearCount",year);
					soapObject.addProperty("monthCount",month);
					soapObject.addProperty("dayCount", day);
					soapObject.addProperty("hourCount", hour);
					soapObject.addProperty("minuteCount", min);
					// setType carries the type argument.
					soapObject.addProperty("setType", type);
					
					SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					soapserial.setOutputSoapObject(soapObject);
					soapserial.dotNet = true;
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
						result = soapserial.getResponse().toString();
					} catch (SoapFault e) {
						e.printStackTrace();
					}
					Message msg = handlerSetDoctorTime.obtainMessage();
					msg.obj = result;
					handlerSetDoctorTime.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	

}
