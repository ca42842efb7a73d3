/*
 * Shows a doctor's page: a header with the doctor's details, a follow checkbox, a preview of one
 * success case, and up to five projects. onCreate builds the views, installs a main-thread
 * Handler, and starts a worker thread that calls the GetDoctorPageData SOAP method. That thread
 * posts the response string back to the Handler, which fills the header and the list. The follow
 * checkbox starts one of two further worker threads to follow or unfollow the doctor, and their
 * results are only logged. The parsed page object is kept in a field and passed as a string to
 * DoctorDetailSucc and DoctorBestMore.
 */
package com.landenia.jumeiyi.doctors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.ProjectWebView;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorDetailListAdapter;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class DoctorDetailPager extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView listView;
	private ImageView back, doctorPic, succPic1, succPic2;
	private LinearLayout succlayout, bestlayout;
	private TextView  bestMore, succText;
	private TextView doctorName, doctorJob, doctorHospital, doctorSuggest;
	private CheckBox contentMore, attention;
	private Intent intent;
	/**
	 * Parsed page response. It stays null until the first response is handled, and onClick checks
	 * for that before passing it on.
	 */
	private JSONObject object;
	private JSONArray proData;
	/**
	 * At most five project maps, in proData order. The adapter and onItemClick share this list.
	 */
	private List<Map<String, String>> listData;
	private JSONArray successCaseData;
	private List<Map<String, String>> successData;
	private List<Map<String, String>> doctorData;
	private DoctorDetailListAdapter detailAdapter;
	/**
	 * The worker threads read these handler fields when they post, so each result goes to
	 * whichever handler the field holds at that moment.
	 */
	private Handler handlerGetDoctorPageData;
	private Handler handlerDeleteCustomerFocusOnDoctor;
	private Handler handlerCustomerFocusOnDoctor;
	/**
	 * True only while the page handler sets the checkbox from server data, so the checkbox
	 * listener can tell those changes from user taps.
	 */
	private boolean showingFocus;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doctor_detail_pager);
		
		// The header and footer are added before any adapter is set, which older ListView versions
		// require.
		View headView = getLayoutInflater().inflate(R.layout.doctor_detail_list_head, null);
		View footView = getLayoutInflater().inflate(R.layout.doctor_detail_list_foot, null);
		
		listView=(ListView) findViewById(R.id.doctor_detail_listview);
		listView.addHeaderView(headView);
		listView.addFooterView(footView);
		
		back=(ImageView) findViewById(R.id.doctor_detail_back);
		doctorPic=(ImageView) headView.findViewById(R.id.doctor_detail_pic);
		succPic1=(ImageView) headView.findViewById(R.id.doctor_detail_succ1);
		succPic2=(ImageView) headView.findViewById(R.id.doctor_detail_succ2);
		doctorName=(TextView) headView.findViewById(R.id.doctor_detail_name);
		doctorJob=(TextView) headView.findViewById(R.id.doctor_detail_job);
		doctorHospital=(TextView) headView.findViewById(R.id.doctor_detail_hospital);
		doctorSuggest=(TextView) headView.findViewById(R.id.doctor_detail_suggest);
		contentMore=(CheckBox) headView.findViewById(R.id.content_more);
		succText=(TextView) headView.findViewById(R.id.doctor_detail_succ_text);
		bestMore=(TextView) findViewById(R.id.doctor_list_bestmore);
		attention=(CheckBox) headView.findViewById(R.id.doctor_detail_attention);
		succlayout=(LinearLayout) headView.findViewById(R.id.doctor_detail_succlayout);
		bestlayout=(LinearLayout) headView.findViewById(R.id.doctor_detail_bestlayout);
		
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and may
		// update views directly.
		handlerGetDoctorPageData=new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					// msg.obj is the response string posted by the GetDoctorPageData thread.
					object = new JSONObject((String) msg.obj);
			        Log.e("projectDetail", (String) msg.obj);	      
		        	listData = new ArrayList<Map<String,String>>();
		                
		                proData = object.getJSONArray("proData");
		                
		                        
		                String isFocus = object.getString("isFocus");
		                

		                
		                // the box stays unchecked while the doctor is followed ("1")
		                // 显示关注状态，不发关注/取消关注请求
		                showingFocus = true;
		                // For example, isFocus "1" leaves the box unchecked, while "0" or any
		                // other value checks it. showingFocus is raised around these calls so the
		                // listener sends no request.
		                if("1".equals(isFocus)){
		                	attention.setChecked(false);
		                }else{
		                	attention.setChecked(true);
		                }
		                showingFocus = false;
		                
		                if(proData != null && proData.length()>0){
		                // at most the first five projects
		                for (int i = 0; i < 5 && i < proData.length(); i++){
		                	JSONObject obj =proData.getJSONObject(i);
		            		Map<String, String> map = new HashMap<String, String>();
		        			String BeautifyProName = obj.getString("BeautifyProName");
		        			String BeautifyProPic = obj.getString("BeautifyProPic");
		        			String Description = obj.getString("Description");
		        			String DoctorName = obj.getString("DoctorName");
		        			String DoctorSno = obj.getString("DoctorSno");
		        			String ProBookAmoumt = obj.getString("ProBookAmoumt");
		        			String ProTypeName = obj.getString("ProTypeName");
		        			String ProductSno = obj.getString("ProductSno");
		        			String SellPrice = obj.getString("SellPrice");
		        			String ServiceCount = obj.getString("ServiceCount");
		        			
		        			map.put("BeautifyProName",BeautifyProName);
		        			map.put("BeautifyProPic",BeautifyProPic);
		        			map.put("Description",Description);
		        			map.put("DoctorName",DoctorName);
		        			map.put("DoctorSno",DoctorSno);
		        			map.put("ProBookAmoumt",ProBookAmoumt);
		        			map.put("ProTypeName",ProTypeName);
		        			map.put("ProductSno",ProductSno);
		        			map.put("SellPrice",SellPrice);
		        			map.put("ServiceCount",ServiceCount);
		        			listData.add(map);
		        			
		        			Log.e(">proData<<<<<<<<<<<<<",BeautifyProName);
		        			
		        		}
		                }else{
		                	// With no projects, the projects section is hidden and the divider
		                	// height is set to zero.
		                	bestlayout.setVisibility(View.GONE);
		                	listView.setDividerHeight(0);
		                }
		                
		                
		                doctorData =  new ArrayList<Map<String,String>>();
		                JSONArray basic = object.getJSONArray("basicData");
		                
		                // Every entry writes into the same header views, so the last entry's
		                // picture, name, title and text are the ones shown. The hospital name
		                // comes from the top-level object, not from the entry.
		                for(int k=0; k<basic.length(); k++){
		                	JSONObject obj =basic.getJSONObject(k);
		                	Map<String, String> map = new HashMap<String, String>();
		                	String OpenTalkType =obj.getString("OpenTalkType");
		                	String Qualification =obj.getString("Qualification");
		                	String SocietyPostName =obj.getString("SocietyPostName");
		        			String PicSrc = obj.getString("PicSrc");
		        			String DoctorName = obj.getString("DoctorName");
		        			String PostName = obj.getString("PostName");	
		        			String Contents = obj.getString("Contents");
		        			 
		        			
		        			ImageLoader.getInstance().displayImage(PicSrc, doctorPic , GlobalApplication.options);
		        			doctorName.setText(DoctorName);
		        			doctorHospital.setText((object.getString("hospitalName")));
		        			doctorJob.setText(PostName);
		        			doctorSuggest.setText(Contents);
		                }
		                
		                
		                
		                successData =  new ArrayList<Map<String,String>>();
		                successCaseData = object.getJSONArray("successCaseData");
		                if(successCaseData != null && successCaseData.length()>0){            
		                // As with basicData, each case overwrites the single preview, so the last
		                // case's title and two pictures remain. The full list is shown in
		                // DoctorDetailSucc.
		                for (int i = 0; i < successCaseData.length(); i++){
		                	JSONObject obj =successCaseData.getJSONObject(i);
		            		Map<String, String> map = new HashMap<String, String>();
		        			String DoctorSno = obj.getString("DoctorSno");
		        			String PicSrc = obj.getString("PicSrc");
		        			String PicSrc2 = obj.getString("PicSrc2");
		        			String Remark = obj.getString("Remark");
		        			String Sno = obj.getString("Sno");
		        			String Title = obj.getString("Title");
		        			
		        			succText.setText(Title);
		        			
		        			ImageLoader.getInstance().displayImage(PicSrc, succPic1 , GlobalApplication.options);	             
		        			ImageLoader.getInstance().displayImage(PicSrc2, succPic2 , GlobalApplication.options);
		        			
		        			Log.e("successCaseData",Title);
		        			
		        		}
		                }else{
		                	succlayout.setVisibility(View.GONE);
		                }
		          
		        	// The adapter is set last. A JSONException anywhere above skips this step, so
		        	// the list gets no rows, while header views keep whatever was already set.
		        	detailAdapter = new DoctorDetailListAdapter(getBaseContext(), listData);
		           		
		            listView.setAdapter(detailAdapter);	
		                
		        
		        
		} catch (JSONException e) {
		        e.printStackTrace();
		        
		}
			}
	 
		};
		
		// Started only after the handler exists, because the thread posts through this field.
		GetDoctorPageData(handlerGetDoctorPageData);
		
		// Replaced by a new handler each time the follow checkbox is set to unchecked.
		handlerCustomerFocusOnDoctor=new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				Log.e("projectDetail", String.valueOf(msg.obj));
			}
		};
		
		
	
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		succlayout.setOnClickListener(this);
		bestMore.setOnClickListener(this);
	
		
		// A checked box means not followed. When the user checks it, an unfollow request is sent;
		// when the user unchecks it, a follow request is sent.
		attention.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Ignores the changes that the page handler makes while applying the server's
				// follow state.
				if (showingFocus) {
					return;
				}
				if(checked){
					// The handler is stored in the field before the thread starts, so the thread
					// posts to this handler.
					handlerDeleteCustomerFocusOnDoctor=new Handler(){
						@Override
						public void handleMessage(Message msg) {				
							Log.e("DeleteCustomerFocusOnDoctor", String.valueOf(msg.obj));
						}
					};
					DeleteCustomerFocusOnDoctor(handlerDeleteCustomerFocusOnDoctor);
				}else{
					handlerCustomerFocusOnDoctor=new Handler(){
						@Override
						public void handleMessage(Message msg) {				
							Log.e("CustomerFocusOnDoctor", String.valueOf(msg.obj));
						}
					};
					CustomerFocusOnDoctor(handlerCustomerFocusOnDoctor);
				}
			}
			
		});
		
		
		contentMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked){
					// Checked allows up to 500 lines, which shows the whole text in practice.
					// Unchecked collapses it back to 5 lines.
					doctorSuggest.setMaxLines(500);
				}else{
					doctorSuggest.setMaxLines(5);
				}
				
			}
			
		});
	}
	
	/**
	 * Stores the handler first, because the worker thread reads this field when it posts its
	 * result.
	 */
	public void DeleteCustomerFocusOnDoctor(Handler handlerDeleteCustomerFocusOnDoctor) {
		this.handlerDeleteCustomerFocusOnDoctor=handlerDeleteCustomerFocusOnDoctor;
		// 开启一个线程,连接网络
		new DeleteCustomerFocusOnDoctor().start();
	}
	

	public void CustomerFocusOnDoctor(Handler handlerCustomerFocusOnDoctor) {
		this.handlerCustomerFocusOnDoctor=handlerCustomerFocusOnDoctor;
		// 开启一个线程,连接网络
		new CustomerFocusOnDoctor().start();
	}

	public void GetDoctorPageData(Handler handlerGetDoctorPageData){
		this.handlerGetDoctorPageData=  handlerGetDoctorPageData;
		// 开启一个线程,连接网络
		new  GetDoctorPageData().start();
	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.doctor_detail_succlayout:
			// 页面数据还没有到
			if (object == null) {
				break;
			}
			intent=new Intent(DoctorDetailPager.this,DoctorDetailSucc.class);
			// DoctorDetailSucc reads the successCaseData array from this whole serialized page
			// object.
			intent.putExtra("successData", object.toString());
			startActivity(intent);
			break;
			
		
		case R.id.doctor_list_bestmore:
			if (object == null) {
				break;
			}
			intent=new Intent(DoctorDetailPager.this,DoctorBestMore.class);
			// DoctorBestMore reads the proData array from this string and lists all projects, not
			// just the first five.
			intent.putExtra("proData", object.toString());
			startActivity(intent);
			break;
			
		case R.id.doctor_detail_back:
			finish();
			break;
			
		default:
			break;
			
		}
	}
	
	/**
	 * Worker thread that sends the GetDoctorPageData request. The request carries the uid and pwd
	 * properties, the doctor id from the activity's "Sno" extra, and the customer id from
	 * GlobalApplication.Sno.
	 */
	private class GetDoctorPageData  extends  Thread{   
	   
		
		
	    public GetDoctorPageData() {
		        super();	     
	    }   
	       
	   
	    @Override        
	    public void run() {
	        super.run();           
	       try{
	    	String methodName = "GetDoctorPageData";
            String sreviceUrl = "https://service.example/WebService/DocService.asmx";   
		    String nameSpace = "Doc";
		    // For example, this gives "Doc/GetDoctorPageData".
		    String SOAPAction=nameSpace+"/"+methodName;
		
		    HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
		   
		    SoapObject soapObject = new SoapObject(nameSpace, methodName);
		
		    soapObject.addProperty("uid", "UID_PLACEHOLDER");
		    soapObject.addProperty("pwd", "PWD_PLACEHOLDER");
		    soapObject.addProperty("doctorSno",getIntent().getStringExtra("Sno"));
		    soapObject.addProperty("customerSno", GlobalApplication.Sno);  
		
		    SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11) ;
		    soapserial.setOutputSoapObject(soapObject);
		    // dotNet tells ksoap2 to encode the request the way .NET .asmx services expect.
		    soapserial.dotNet = true;
		    
		
		    try {
		        // Network and parse errors are only printed, and execution goes on to read the
		        // response.
		        httpSE.call(SOAPAction, soapserial);
		    }catch (IOException e) {
		        e.printStackTrace();
		    }catch (XmlPullParserException e) {
		        e.printStackTrace();
		    }
		       
		    // If getResponse throws SoapFault, result stays null. The null is still posted, and
		    // the page handler ignores it.
		    String result = null;
		    try {
		        result = soapserial.getResponse().toString();
		    }catch (SoapFault e) {
		        e.printStackTrace();
		    }
		    
		   
		    	// The message is sent from this worker thread but handled on the main thread. Any
		    	// other exception reaches the outer catch, and then no message is posted.
		    	Message msg = handlerGetDoctorPageData.obtainMessage();
		    	msg.obj = result;
		    	handlerGetDoctorPageData.sendMessage(msg);
		       
		}catch(Exception e){
		    e.printStackTrace();
		}
		
	    }   
	}
	
	/**
	 * Same request pattern as GetDoctorPageData, calling CustomerFocusOnDoctor to follow the
	 * doctor. Its handler only logs the result.
	 */
	private class CustomerFocusOnDoctor  extends  Thread{    
	
	    public CustomerFocusOnDoctor() {
		        super();
	    }   
	
	    @Override        
	    public void run() {
	        super.run();           
	       try{
	    	String methodName = "CustomerFocusOnDoctor";
            String sreviceUrl = "https://service.example/WebService/DocService.asmx";   
		    String nameSpace = "Doc";
		    String SOAPAction=nameSpace+"/"+methodName;
		
		    HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
		   
		    SoapObject soapObject = new SoapObject(nameSpace, methodName);
		
		    soapObject.addProperty("uid", "UID_PLACEHOLDER");
		    soapObject.addProperty("pwd", "PWD_PLACEHOLDER");
		    soapObject.addProperty("doctorSno", getIntent().getStringExtra("Sno"));
		    soapObject.addProperty("customerSno", GlobalApplication.Sno);
		
		    SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11) ;
		    soapserial.setOutputSoapObject(soapObject);
		    soapserial.dotNet = true;
		    
		
		    try {
		        httpSE.call(SOAPAction, soapserial);
		    }catch (IOException e) {
		        e.printStackTrace();
		    }catch (XmlPullParserException e) {
		        e.printStackTrace();
		    }
		       
		    String result = null;
		    try {
		        result = soapserial.getResponse().toString();
		    }catch (SoapFault e) {
		        e.printStackTrace();
		    }
		    
		   
		    	Message msg = handlerCustomerFocusOnDoctor.obtainMessage();
		    	msg.obj = result;
		    	handlerCustomerFocusOnDoctor.sendMessage(msg);
		       
		}catch(Exception e){
		    e.printStackTrace();
		}
		
	    }   
	}

	/**
	 * Same request pattern, calling DeleteCustomerFocusOnDoctor to unfollow the doctor. The result
	 * is only logged.
	 */
	private class DeleteCustomerFocusOnDoctor  extends  Thread{    
		
	    public DeleteCustomerFocusOnDoctor() {
		        super();
	    }   
	
	    @Override        
	    public void run() {
	        super.run();           
	       try{
	    	String methodName = "DeleteCustomerFocusOnDoctor";
            String sreviceUrl = "https://service.example/WebService/DocService.asmx";   
		    String nameSpace = "Doc";
		    String SOAPAction=nameSpace+"/"+methodName;
		
		    HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
		   
		    SoapObject soapObject = new SoapObject(nameSpace, methodName);
		
		    soapObject.addProperty("uid", "UID_PLACEHOLDER");
		    soapObject.addProperty("pwd", "PWD_PLACEHOLDER");
		    soapObject.addProperty("doctorSno", getIntent().getStringExtra("Sno"));
		    soapObject.addProperty("customerSno", GlobalApplication.Sno);
		
		    SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11) ;
		    soapserial.setOutputSoapObject(soapObject);
		    soapserial.dotNet = true;
		    
		
		    try {
		        httpSE.call(SOAPAction, soapserial);
		    }catch (IOException e) {
		        e.printStackTrace();
		    }catch (XmlPullParserException e) {
		        e.printStackTrace();
		    }
		       
		    String result = null;
		    try {
		        result = soapserial.getResponse().toString();
		    }catch (SoapFault e) {
		        e.printStackTrace();
		    }
		    
		   
		    Message msg = handlerDeleteCustomerFocusOnDoctor.obtainMessage();
		    msg.obj = result;
		    handlerDeleteCustomerFocusOnDoctor.sendMessage(msg);
		       
		}catch(Exception e){
		    e.printStackTrace();
		}
		
	    }   
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// positions include the list header
		int index = position - listView.getHeaderViewsCount();
		// Ignores taps on the header (index -1) and on the footer (index equal to the list size).
		// For example, with five rows, position 6 gives index 5, which is dropped.
		if (index < 0 || index >= listData.size()) {
			return;
		}
		intent=new Intent(DoctorDetailPager.this,ProjectWebView.class);
		intent.putExtra("DoctorSno", listData.get(index).get("DoctorSno"));
		// ProductSno becomes the productSno query parameter of the project page address, and the
		// project name becomes the title.
		intent.putExtra("webViewUrl", "http://service.example/Front/TextPage/MrTextPage.aspx?productSno="+listData.get(index).get("ProductSno"));
		intent.putExtra("Title",   listData.get(index).get("BeautifyProName"));
		startActivity(intent);
		
	}

	
}
