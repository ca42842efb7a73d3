/*
 * Backs a grid of time-slot checkboxes for a doctor's schedule: one checkbox per map in the list,
 * labelled with the slot's hour and minute. A slot whose "State" is "0" is shown checked. Toggling
 * a checkbox starts a background thread that calls the SetDoctorTime SOAP operation with that
 * slot's date and time fields, sending "0" for checked or "1" for unchecked. The thread hands the
 * response string to whichever Handler was last stored in handlerSetDoctorTime, which callers set
 * through the public SetDoctorTime method.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class CheckDoctorTimeGridAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;
	private Context context;
	ViewHolder holder = null;
	/**
	 * Shared by every row: it is assigned only in SetDoctorTime and read by the worker thread when
	 * it posts its result.
	 */
	private Handler handlerSetDoctorTime;
	private String sYear;
	private String sMonth;
	private String sDay;
	private String sHour;
	private String sMunit;
	/**
	 * Written by the checkbox listener just before each submit. It encodes checked as "0" and
	 * unchecked as "1", the same encoding the State field uses for display.
	 */
	private String sType;

	public CheckDoctorTimeGridAdapter(Context context,
			List<Map<String, String>> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.doctor_time_grid_item, null);
			holder = new ViewHolder();
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 复用的视图先解除旧监听，避免设置选中状态时提交旧条目
		holder.check.setOnCheckedChangeListener(null);
		// Only the exact string "0" shows as checked; any other State, or a missing one, leaves
		// the box clear.
		if("0".equals(list.get(position).get("State"))){
			holder.check.setChecked(true);
		}else{
			holder.check.setChecked(false);
		}
		sYear = list.get(position).get("YearCount");
		sMonth = list.get(position).get("MonthCount");
		sDay = list.get(position).get("DayCount");
		sHour = list.get(position).get("HourCount");
		sMunit = list.get(position).get("MinuteCount");
		
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					sType = "0";
				}else{
					sType = "1";
				}
				// Reads the row's map at toggle time through the captured position rather than
				// through the sYear to sMunit fields, which the next getView call overwrites.
				Map<String, String> item = list.get(position);
				SetDoctorTime(handlerSetDoctorTime, item.get("YearCount"), item.get("MonthCount"), item.get("DayCount"),
						item.get("HourCount"), item.get("MinuteCount"), sType);
			}
		});
		
		holder.check.setText(list.get(position).get("HourCount") + " : " + list.get(position).get("MinuteCount"));
		
		return convertView;
	}

	/** 定义handler, 得到解析完的数据信息 */
	public void SetDoctorTime(Handler handler, String year, String month, String day, String hour, String min, String type) {
		// Stores the handler before starting the thread, so the thread's reply goes to this
		// handler. The checkbox listener passes the field back in, so it keeps whatever handler
		// was stored last.
		this.handlerSetDoctorTime = handler;
		new SetDoctorTime(year, month, day, hour, min, type).start();
	}
	
	// 提交医生时间设置
	private class SetDoctorTime extends Thread {
		String year;
		String month;
		String day;
		String min;
		String hour;
		String type;
		
		public SetDoctorTime(String year, String month, String day, String hour, String min, String type) {
			this.year = year;
			this.month = month;
			this.day = day;
			this.min = min;
			this.hour = hour;
			this.type = type;
		}

		@Override
		public void run() {
			super.run();
			try {
				String result = null;
				String methodName = "SetDoctorTime";
				String sreviceUrl = "http://cs.service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = "Doc/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);
				soapObject.addProperty("yearCount", year);
				soapObject.addProperty("monthCount", month);
				soapObject.addProperty("dayCount", day);
				soapObject.addProperty("hourCount", hour);
				soapObject.addProperty("minuteCount", min);
				soapObject.addProperty("setType", type);
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Turns on ksoap2's .NET mode so the request is encoded the way an ASMX service
				// expects.
				soapserial.dotNet = true;
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {
					// If the call above failed, getResponse may throw. A SoapFault leaves result
					// null, and a message with a null obj is still sent; any other exception jumps
					// to the outer catch, and no message is sent.
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				// 新建一个Message对象
				Message msg = handlerSetDoctorTime.obtainMessage();
				msg.obj = result;
				handlerSetDoctorTime.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class ViewHolder {
		CheckBox check;
	}
}
