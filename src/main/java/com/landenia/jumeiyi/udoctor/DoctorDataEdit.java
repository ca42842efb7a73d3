/*
 * Lets a doctor view and edit their profile through a SOAP web service. On creation the screen
 * starts a background thread that fetches the profile. A main-thread Handler then fills the text
 * fields, the sex checkbox and a row of project labels from the returned JSON, and keeps the full
 * project list for a picker dialog. The picker rebuilds those labels and the comma-joined project
 * number string myProSno, which the submit thread reads when it sends the edited fields. Each
 * worker thread posts its raw response string, or null when no result was read, to its Handler,
 * and flag_submit ignores further submit taps until the send thread has posted its reply.
 */
package com.landenia.jumeiyi.udoctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.landenia.jumeiyi.utils.ViewGroupUtils;

import java.io.IOException;
import java.util.ArrayList;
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

public class DoctorDataEdit  extends Activity implements View.OnClickListener {
	/**
	 * Both handlers are created on the main thread in onCreate, so their handleMessage runs on the
	 * UI thread and may update views; the worker threads only post messages to them.
	 */
	private Handler handlerGetDoctorDetailInfoData,handlerSendDoctorDetailInfoData;
	private ImageView back;

	private EditText name,hospital,job,position,aptitude,city,content;
	private String sName,sHospital,sJob,sPosition,sAptitude,sCity,sContent,sSex;
	private TextView submit;
	/**
	 * Set true at the end of onCreate, cleared when a submit starts, and set back to true by the
	 * send thread after it has posted its reply.
	 */
	private Boolean flag_submit;
	private CheckBox check;
	private ViewGroupUtils viewGroup;
	private ListView listView;
	private List<Map<String, String>> listData;
	private TextView chose;

	/**
	 * allProData holds every selectable project (Name, Sno) and myProData the doctor's current
	 * projects (ProName, ProSno), both from the fetch reply. Both start as empty arrays in
	 * onCreate, so the picker can open before the reply arrives.
	 */
	JSONArray allProData;
	JSONArray allProSno;
	JSONArray myProData;
	/**
	 * Sent as proSnos; numbers are joined by commas, e.g. "3,7", and an empty string means none
	 * has been added.
	 */
	private String myProSno="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_data_edit);
		back=(ImageView) findViewById(R.id.back);
		name=(EditText) findViewById(R.id.name);
		hospital=(EditText) findViewById(R.id.hospital);
		job=(EditText) findViewById(R.id.job);
		position=(EditText) findViewById(R.id.position);
		aptitude=(EditText) findViewById(R.id.aptitude);
		city=(EditText) findViewById(R.id.city);
		content=(EditText) findViewById(R.id.content);
		
		submit=(TextView) findViewById(R.id.submit);
		check=(CheckBox) findViewById(R.id.check);
		chose=(TextView) findViewById(R.id.chose);
		viewGroup=(ViewGroupUtils) findViewById(R.id.viewGroup);
		
		myProData=new JSONArray();
		allProData=new JSONArray();
		allProSno=new JSONArray();
		
		this.handlerGetDoctorDetailInfoData=new Handler(){
			@Override
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e("GetDoctorDetailInfoData", (String) msg.obj);
					listData = new ArrayList<Map<String, String>>();
					JSONArray listArray = object.getJSONArray("basicData");
					// Each element of basicData writes the same fields, so with several elements
					// the last one wins; hospitalName is read from the top-level object, not from
					// the element.
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject project = listArray.getJSONObject(i);
						name.setText(project.getString("TrueName"));
						hospital.setText(object.getString("hospitalName"));
						job.setText(project.getString("PostName"));
						position.setText(project.getString("SocietyPostName"));
						aptitude.setText(project.getString("Qualification"));
						city.setText(project.getString("District"));
						content.setText(project.getString("Contents"));
						// SexType "0" ticks the box; submit maps it back the same way, checked to
						// "0" and unchecked to "1".
						if("0".equals(project.getString("SexType")))
							check.setChecked(true);
						else
							check.setChecked(false);
					}
					// Replacing the empty array lets the picker preselect the loaded projects.
					myProData=object.getJSONArray("myProData");
					viewGroup.removeAllViews();
					for (int i = 0; i < myProData.length(); i++) {
						JSONObject project = myProData.getJSONObject(i);
						TextView text = new TextView(getBaseContext());
						text.setTextColor(getBaseContext()
									.getResources()
									.getColor(R.color.deep_grey));
						text.setHeight(20);
						text.setBackground(getBaseContext().getResources().getDrawable(R.drawable.white_backgroud));
					    text.setText(project.getString("ProName"));
					    viewGroup.addView(text);
					    // Appends to the current value with a comma only between entries: from
					    // empty, ProSno "3" then "7" give "3" and then "3,7".
					    myProSno=myProSno+("".equals(myProSno)?"":",")+project.getString("ProSno");
					}					
					
					// The picker reads this array; until the reply arrives it is still the empty
					// array from onCreate and the dialog lists no items.
					allProData=object.getJSONArray("allProData");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		GetDoctorDetailInfoData(handlerGetDoctorDetailInfoData);
		
		this.handlerSendDoctorDetailInfoData=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					// On state "1" it shows a toast and finishes; the server's msg is shown in
					// every case, so a success shows two toasts.
					if ("1".equals(object.getString("state"))) {
						Utils.shortToast(DoctorDataEdit.this, "操作成功！");
						DoctorDataEdit.this.finish();
					}
					Utils.shortToast(DoctorDataEdit.this, object.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		submit.setOnClickListener(this);
		back.setOnClickListener(this);
		chose.setOnClickListener(this);
		
		flag_submit=true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:    //提交个人详细资料
			if(flag_submit)
			{
				// Cleared before the thread starts, so further taps do nothing until the send
				// thread resets it.
				flag_submit=false;
				sName=name.getText().toString();
				sHospital=hospital.getText().toString();
				sJob=job.getText().toString();
				sPosition=position.getText().toString();
				sAptitude=aptitude.getText().toString();
				sCity=city.getText().toString();
				sContent=content.getText().toString();
				sSex=check.isChecked()?"0":"1";
				
				// myProSno is not passed here; the thread reads the field when it runs, so the
				// latest picker choice is sent.
				SendDoctorDetailInfoData(handlerSendDoctorDetailInfoData,sName,sHospital,sJob,sPosition,sAptitude,sCity,sContent,sSex);
		}
			break;
		case R.id.chose:
			//定义一个数组用于存放列表中选项
		    final String[] arr = new String[allProData.length()];
		    final String[] arr_sno = new String[allProData.length()];
		    
		    //用于记录用户选择的多个选项的下标值
		    final boolean[] sel = new boolean[allProData.length()];
		    
		    for (int i = 0; i < allProData.length(); i++) {
                try {
					 arr[i]=allProData.getJSONObject(i).getString("Name");
					 arr_sno[i]=allProData.getJSONObject(i).getString("Sno");
					 sel[i]=false;
					 // Preselection compares names (Name against ProName), not numbers.
					 for (int j=0;j<myProData.length();j++){
						 if(arr[i].equals(myProData.getJSONObject(j).getString("ProName"))){
							 sel[i]=true;
							 break;
						 }
					 }
				} catch (JSONException e) {
					Log.e("getJSONObject", e.getMessage());
				}
             }
		    
		    // Only a placeholder; it is replaced by the dialog's own list right after create(),
		    // before the dialog is shown.
		    listView=new ListView(this);

		    AlertDialog ad = new AlertDialog.Builder(this)
		                    .setTitle("选择项目")
		                    .setMultiChoiceItems(arr, sel,
		                                    new DialogInterface.OnMultiChoiceClickListener() {
		                                            public void onClick(DialogInterface dialogInterface,
		                                                            int which, boolean isChecked) {
		                                                    //设置which对应的选项的选中状态
		                                            	sel[which]=isChecked;
		                                            }
		                                    })
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                                    // With nothing checked, only a toast is shown and
		                                    // myProSno and the labels keep their previous values.
		                                    if (listView.getCheckedItemCount()==0){
		                                            Utils.shortToast(DoctorDataEdit.this, "请选择擅长项目！");
		                                    }else {
		                                            String s = "您选择了:";
		                                            // Reset first so the string is rebuilt in list order
		                                            // from the checked positions only, e.g. positions 0
		                                            // and 2 with Sno "5" and "9" give "5,9".
		                                            myProSno="";
		                                            viewGroup.removeAllViews();
		                                            for (int i = 0; i < arr.length; i++) {
		                                                    if (listView.getCheckedItemPositions().get(i)) {
		                                                            s = s + i + ":" + listView.getAdapter().getItem(i) + "  ";
		                                                            myProSno=myProSno+("".equals(myProSno)?"":",")+arr_sno[i];
		                                                            TextView text = new TextView(getBaseContext());
		                                    						text.setTextColor(getBaseContext()
		                                    									.getResources()
		                                    									.getColor(R.color.deep_grey));
		                                    						text.setHeight(20);
		                                    						text.setBackground(getBaseContext().getResources().getDrawable(R.drawable.white_backgroud));
		                                    					    // The label text is the dialog's item at that
		                                    					    // position, which is the name from arr.
		                                    					    text.setText(listView.getAdapter().getItem(i).toString());
		                                    					    viewGroup.addView(text);
		                                                    }else{
		                                                            if(listView.getCheckedItemPositions().get(i,false)){
		                                                                                                                          
		                                                            }
		                                                    }
		                                            	}
		                                            	if(listView.getCheckedItemPositions().size()>0)
		                                                {}
		                                            
		                                            dialog.dismiss();
		                                    }
		                            }
		                    })
		                    .setNegativeButton("取消", null)
		                    .create();
		    // The dialog's list exists only after create(); the positive-button callback reads
		    // this field when it is clicked, so it gets the real list.
		    listView = ad.getListView();
		    ad.show();
		    break;
		}
	}

	/**
	 * 获取个人资料
	 * @param handlerGetDoctorDetailInfoData
	 */
	public void GetDoctorDetailInfoData(Handler handlerGetDoctorDetailInfoData) {
		// Stores the handler in the field that the thread posts to; onCreate passes that same
		// field.
		this.handlerGetDoctorDetailInfoData = handlerGetDoctorDetailInfoData;
		new GetDoctorDetailInfoData().start();
	}

	/**
	 * Performs the profile fetch off the main thread and posts the reply string to
	 * handlerGetDoctorDetailInfoData.
	 */
	private class GetDoctorDetailInfoData extends Thread {
		public GetDoctorDetailInfoData() {
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetDoctorDetailInfoData";
	            String sreviceUrl = "https://api.example/WebService/DocService.asmx";
	            String spaceName = "Doc";
	            String soapAction = "Doc/" + methodName;
	            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
	            SoapObject soapObject = new SoapObject(spaceName, methodName);
				
	            soapObject.addProperty("uid", "YOUR_UID");
	            soapObject.addProperty("pwd", "YOUR_PASSWORD");
				// The doctor number is read from GlobalApplication.Sno when the thread runs.
				soapObject.addProperty("doctorSno", GlobalApplication.Sno);

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// With dotNet set, ksoap2 encodes the parameters in the form ASP.NET .asmx
				// services expect.
				soapserial.dotNet = true;

				// Transport and XML errors are only printed, and the code goes on to getResponse
				// with no valid reply.
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				String result = null;
				try {
					// A SoapFault leaves result null; any other exception goes to the outer catch,
					// and then no message is posted at all.
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				Message msg = handlerGetDoctorDetailInfoData.obtainMessage();
				msg.obj = result;
				// The handler treats a null obj as failure and returns without changing the UI.
				handlerGetDoctorDetailInfoData.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}
	
	/**
	 * 提交个人详细资料
	 * @param handlerSendDoctorDetailInfoData
	 */
	public void SendDoctorDetailInfoData(Handler handlerSendDoctorDetailInfoData,String name,String hospital,String job,String position,String aptitude,String city,String content,String sex) {
		this.handlerSendDoctorDetailInfoData = handlerSendDoctorDetailInfoData;
		new SendDoctorDetailInfoData(name,hospital,job,position,aptitude,city,content,sex).start();
	}

	/**
	 * Holds the form values captured at click time and sends them, with myProSno and the doctor
	 * number, in one SendDoctorDetailInfoData call.
	 */
	private class SendDoctorDetailInfoData extends Thread {
		
		String name,hospital,job,position,aptitude,city,content,sex;
	    public SendDoctorDetailInfoData(String name,String hospital,String job,String position,String aptitude,String city,String content,String sex) {
			this.name=name;
			this.hospital=hospital;
			this.job=job;
			this.position=position;
			this.aptitude=aptitude;
			this.city=city;
			this.content=content;
			this.sex=sex;

		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "SendDoctorDetailInfoData";
	            String sreviceUrl = "https://api.example/WebService/DocService.asmx";
	            String spaceName = "Doc";
	            String soapAction = "Doc/" + methodName;
	            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
	            SoapObject soapObject = new SoapObject(spaceName, methodName);

	            soapObject.addProperty("uid", "YOUR_UID");
	            soapObject.addProperty("pwd", "YOUR_PASSWORD");
	            soapObject.addProperty("trueName", name);
	            soapObject.addProperty("postName", job);
	            soapObject.addProperty("qualification", aptitude);
	            soapObject.addProperty("district", city);
	            soapObject.addProperty("contents", content);
	            // Read from the outer field when run executes, not captured in the constructor
	            // like the other values.
	            soapObject.addProperty("proSnos", myProSno);
	            soapObject.addProperty("sexType", sex);
	            soapObject.addProperty("societyPostName", position);
	            soapObject.addProperty("doctorSno", GlobalApplication.Sno);
				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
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
				} catch (Exception e) {	// 调用失败时没有结果：仍通知 handler，并恢复提交
					e.printStackTrace();
				}
				Message msg = handlerSendDoctorDetailInfoData.obtainMessage();
				msg.obj = result;
				handlerSendDoctorDetailInfoData.sendMessage(msg);
				// Runs on this worker thread, after the reply has been posted, and enables submit
				// again.
				flag_submit=true;

			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}
	
}
