/*
 * Lets the doctor view and toggle visiting time slots for one weekday. Choosing a weekday radio
 * button starts a background SOAP fetch for that day. Its handler turns two JSON arrays into
 * listData, marks slots that also appear in the second array, and installs a fresh GridAdapter
 * that draws each slot as a checkbox. Toggling a checkbox starts another SOAP thread that saves
 * the slot; if that save returns nothing, the day is fetched again so the grid shows the server's
 * state. listData is only written and read on the UI thread, by the fetch handler and the adapter.
 */
package com.landenia.jumeiyi.udoctor;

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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.landenia.jumeiyi.R;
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

public class DoctorTime extends Activity implements View.OnClickListener {
	private ImageView back;
	private GridAdapter gridAdapter;
	/**
	 * listData holds every slot for the shown day with a "State" flag; listData2 holds the second
	 * array's slots and is used only for the match below.
	 */
	private List<Map<String, String>> listData,listData2;
	private Map<String, String> map,map1;
	private GridView gridView;
	private Handler handlerGetDoctorTimeSetBySno;
	private RadioGroup rg;
	private Calendar calendar;
	/**
	 * Today's weekday as 1 (Monday) to 7 (Sunday), used to preselect a radio button.
	 */
	private int week;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_time);
		back = (ImageView) findViewById(R.id.back);
		gridView = (GridView) findViewById(R.id.gridview);
		rg = (RadioGroup) findViewById(R.id.week);

		// A null result returns at once and leaves the current grid as it is.
		handlerGetDoctorTimeSetBySno = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject((String) msg.obj);
					Log.e("GetDoctorTimeSetBySno", (String) msg.obj);
					listData = new ArrayList<Map<String, String>>();
					// Each timeData entry starts with State "0", which the adapter draws as a
					// checked box.
					JSONArray listArray1 = jsonResult.getJSONArray("timeData");
					JSONObject project;

					for (int i = 0; i < listArray1.length(); i++) {
						project = listArray1.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("WeekCount", project.getString("WeekCount"));
						map.put("HourCount", project.getString("HourCount"));
						map.put("MinuteCount",project.getString("MinuteCount"));
						map.put("State", "0");
						listData.add(map);

					}
					Utils.printLog("listDataSize", listData.size()+"");


					listData2 = new ArrayList<Map<String, String>>();
					// Entries from ret are stored under a lowercase "state" key and serve only in
					// the hour and minute match below.
					JSONArray listArray2 = jsonResult.getJSONArray("ret");
					
					for (int i = 0; i < listArray2.length(); i++) {
						project = listArray2.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("WeekCount", project.getString("WeekCount"));
						map.put("HourCount", project.getString("HourCount"));
						map.put("MinuteCount",project.getString("MinuteCount"));
						map.put("state", "1");
						listData2.add(map);

					}		
					Utils.printLog("listDataSize", listData2.size()+"");
					// Marks a slot State "1" when any ret entry has the same HourCount and
					// MinuteCount; WeekCount is not compared. Example: timeData 09:00 and 09:30
					// with ret 09:30 gives States "0" and "1", so 09:00 shows checked and 09:30
					// unchecked.
					for (int i = 0; i < listData.size(); i++) {
						for (int j = 0; j < listData2.size(); j++) {
							map1 = listData.get(i);
							if(listData2.get(j).get("HourCount").equals(listData.get(i).get("HourCount")) && listData2.get(j).get("MinuteCount").equals(listData.get(i).get("MinuteCount"))){
								listData.get(i).put("State","1");
							}
						}
					}

		    		
					// A new adapter is made for each response; getCount reads the listData field,
					// so it matches the list just built.
					gridAdapter = new GridAdapter(getBaseContext());
					gridView.setAdapter(gridAdapter);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An unrecognised id leaves week at 0, which is still sent to the server.
				int week = 0;
				switch (checkedId) {
				case R.id.monday:
					week = 1;
					break;
				case R.id.tuesday:
					week = 2;
					break;
				case R.id.wednesday:

					week = 3;
					break;
				case R.id.thursday:

					week = 4;
					break;
				case R.id.friday:

					week = 5;
					break;
				case R.id.saturday:

					week = 6;
					break;
				case R.id.sunday:

					week = 7;
					break;
				default:
					break;
				}
				GetDoctorTimeSetBySno(handlerGetDoctorTimeSetBySno, "" + week);
			}
		});

		calendar = Calendar.getInstance();
		// setFirstDayOfWeek does not change DAY_OF_WEEK numbering, which runs from Sunday=1 to
		// Saturday=7.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);

		// Subtracting 1 gives Monday=1 to Saturday=6 and Sunday=0, which is remapped to 7.
		// Example: Wednesday is 4, giving 3 and radio child index 2; this relies on the group's
		// children being in Monday-to-Sunday order.
		week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (week == 0) {
			week = 7;
		}
		
		// The listener is already attached, so checking the button here triggers the first fetch.
		RadioButton rb = (RadioButton) rg.getChildAt(week - 1);
		rb.setChecked(true);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private String sType;
		private String sWeek;
		/**
		 * Created on the UI thread when the fetch handler builds the adapter. A successful save
		 * response is only parsed and logged; the checkbox already shows the new state.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 保存失败：按服务器上的设置重新显示当天的时间
				if (msg.obj == null) {
					GetDoctorTimeSetBySno(handlerGetDoctorTimeSetBySno, sWeek);
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject((String) msg.obj);
					Log.e("SetDoctorTime", (String) msg.obj);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		private Context context;
		ViewHolder holder = null;

		public GridAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// listData is non-null here because the fetch handler builds it before creating the
			// adapter.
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

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.doctor_time_grid_item, null);
				holder = new ViewHolder();
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The old listener is removed before setChecked so that binding a recycled view does
			// not fire a save.
			holder.check.setOnCheckedChangeListener(null);
			if ("0".equals(listData.get(position).get("State"))) {
				holder.check.setChecked(true);
			} else {
				holder.check.setChecked(false);
			}

			// sWeek is overwritten on every bind, so saves and the failure reload use the week of
			// whichever row was bound last.
			sWeek = listData.get(position).get("WeekCount");
			// The "hour : minute" label is what the listener below splits back into its parts.
			holder.check.setText(listData.get(position).get("HourCount") + " : "
					+ listData.get(position).get("MinuteCount"));
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked sends setType "0" and unchecked sends "1", the same mapping the
					// State flag uses when drawing.
					if (isChecked) {
						sType = "0";
					} else {
						sType = "1";
					}
					// Example: "9 : 30" splits on ':' into "9 " and " 30", which trim to "9" and
					// "30".
					String[] arr = buttonView.getText().toString().split(":");
					SetDoctorTime(sWeek,arr[0].trim(),arr[1].trim(),sType);
				}
			});
			return convertView;
		}

		public void SetDoctorTime(String week, String hour, String min, String type) {
			new SetDoctorTime(week, hour, min, type).start();
		}

		/**
		 * Saves one slot through SetDoctorTimeByWeek. When the call or the response read fails it
		 * still posts a null result, which the adapter's handler turns into a reload of the day.
		 */
		private class SetDoctorTime extends Thread {
			String week, hour, min, type;

			public SetDoctorTime(String week, String hour, String min, String type) {
				super();
				this.week = week;
				this.hour = hour;
				this.min = min;
				this.type = type;
			}

			@Override
			public void run() {
				super.run();
				try {
					String methodName = "SetDoctorTimeByWeek";
					String sreviceUrl = "https://api.clinic.example/WebService/DocService.asmx";
					String spaceName = "Doc";
					String soapAction = "Doc/" + methodName;
					HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
					SoapObject soapObject = new SoapObject(spaceName, methodName);
			   	       	soapObject.addProperty("uid", "YOUR_UID");
				     	soapObject.addProperty("pwd", "YOUR_PWD");
			   
					soapObject.addProperty("doctorSno", GlobalApplication.Sno);
					soapObject.addProperty("weekCount", week);
					soapObject.addProperty("hourCount", hour);
					soapObject.addProperty("minuteCount", min);
					soapObject.addProperty("setType", type);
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
					} catch (Exception e) {	// 调用失败时没有结果，仍通知 handler
						e.printStackTrace();
					}
					// This is the adapter's handler field, so the result reaches the adapter and
					// not the fetch handler.
					Message msg = handler.obtainMessage();
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		class ViewHolder {
			CheckBox check;
		}

	}

	/**
	 * 获取医生某一天的出诊时间设置
	 * 
	 * @param handlerGetDoctorTimeSetBySno
	 * @param weekcount
	 */
	public void GetDoctorTimeSetBySno(Handler handlerGetDoctorTimeSetBySno,
			String weekcount) {
		// The fetch thread posts to this field, so it is set before start.
		this.handlerGetDoctorTimeSetBySno = handlerGetDoctorTimeSetBySno;

		new GetDoctorTimeSetBySno("" + weekcount).start();

	}

	/**
	 * Fetches one weekday's slots through GetDoctorTimeSetBySnoAndWeek and posts the response
	 * string to the fetch handler.
	 */
	private class GetDoctorTimeSetBySno extends Thread {
		String week;

		public GetDoctorTimeSetBySno(String weekcount) {
			super();
			this.week = weekcount;
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetDoctorTimeSetBySnoAndWeek";
				String sreviceUrl = "https://api.clinic.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = "Doc/" + methodName;
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PWD");
				soapObject.addProperty("customerSno", "");
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);
				soapObject.addProperty("weekCount", week);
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
					// Only SoapFault is caught here; any other exception from this line skips to
					// the outer catch, no message is posted, and the grid stays as it was.
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				Message msg = handlerGetDoctorTimeSetBySno.obtainMessage();
				msg.obj = result;
				handlerGetDoctorTimeSetBySno.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
