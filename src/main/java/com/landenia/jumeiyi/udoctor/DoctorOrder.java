/*
 * Loads the logged-in doctor's customer orders and lets the doctor move each order forward. A
 * worker thread calls a SOAP web service and passes the JSON reply to a main-thread Handler. The
 * Handler turns the reply into a list of string maps and binds them to the ListView through the
 * inner adapter. Each row shows three progress dots and an action button chosen by NowState;
 * tapping the button posts a state change over HTTP, opens the detail screen or shows a toast.
 * GlobalApplication.Sno supplies the doctor identifier for both requests, and a successful update
 * restarts the activity to reload the list.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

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

public class DoctorOrder extends Activity implements View.OnClickListener {
	
    private EditText content;
    private ListView listView;
    private ImageView back;
    private String State1;
    private ListAdapter listAdapter;
    private List<Map<String, String>>listData;
    
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread and may touch views. It expects msg.obj to be JSON text holding a customerOrderData
     * array. Any missing key makes getString throw JSONException, which abandons the whole list
     * and is only logged.
     */
    private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
    		try {
    			JSONObject object=new JSONObject(msg.obj.toString());
    			// A fresh list is built for every reply, and the adapter below is rebuilt around
    			// it rather than updated.
    			listData=new ArrayList<Map<String,String>>();
    			JSONArray listArray = object.getJSONArray("customerOrderData");
    			
    			// An empty array shows a "no records" toast and leaves whatever adapter the
    			// ListView already had.
    			if (listArray.length()==0) {
    				Utils.shortToast(DoctorOrder.this, "暂无记录！");
				} else {
					 for(int i=0;i<listArray.length();i++){
			                 JSONObject  project=listArray.getJSONObject(i);
			                 // Every field is copied as a string, so later checks such as NowState
			                 // compare against text like "1", not numbers.
			                 Map<String , String> map = new HashMap<String, String>();
			                 
			                 map.put("Amoumt", project.getString("Amoumt"));
			                 map.put("BookDt", project.getString("BookDt"));
			                 map.put("CusName", project.getString("CusName"));
			                 map.put("CusPhone", project.getString("CusPhone"));
			                 map.put("CusSno", project.getString("CusSno"));
			                 map.put("DoctorName", project.getString("DoctorName"));
			                 map.put("EvaluateContents", project.getString("EvaluateContents"));
			                 map.put("EvaluateDt", project.getString("EvaluateDt"));
			                 map.put("EvaluateLevel", project.getString("EvaluateLevel"));
			                 map.put("EvaluateReturnContents", project.getString("EvaluateReturnContents"));
			                 map.put("IsCare", project.getString("IsCare"));
			                 map.put("IsReturnEvaluate", project.getString("IsReturnEvaluate"));
			                 map.put("NowState", project.getString("NowState"));
			                 map.put("OrderNo", project.getString("OrderNo"));
			                 map.put("OrderSno", project.getString("OrderSno"));
			                 map.put("OwnerSno", project.getString("OwnerSno"));
			                 map.put("ProductName", project.getString("ProductName"));
			                 map.put("Sno", project.getString("Sno"));
			                 listData.add(map);
			             }
					   // The adapter inflates rows from getBaseContext, and its button listener
					   // reads listData through this same reference.
					   listAdapter=new ListAdapter(getBaseContext(), listData);
					   listView.setAdapter(listAdapter);
				}
             }catch(JSONException ex) {
                 Log.e("JSON", ex.getMessage());
            }
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.center_doctor_order);
        
        back=(ImageView) findViewById(R.id.back);
        content=(EditText) findViewById(R.id.content);
        listView=(ListView) findViewById(R.id.listView);
        
        back.setOnClickListener(this);
        
        // The order list is fetched once per creation; onResume does not reload it, so fresh data
        // comes only from Refresh recreating the activity.
        GetDoctorCusOrderData(handler);
        
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;

        }
    }
    
    public void GetDoctorCusOrderData(Handler handler)
	{
		// Stores the passed Handler in the field that the worker thread reads when it posts the
		// result; from onCreate this is the same instance.
		this.handler=handler;
		new GetDoctorCusOrderData().start();
	}
    
    /**
     * Runs the blocking SOAP call off the main thread; a new thread is started for each load.
     */
    private class GetDoctorCusOrderData extends Thread{
    	public GetDoctorCusOrderData(){
    		
    	}
    	@Override
    	public void run() {
    		super.run();
            try {
                // 方法名称
                String methodName = "GetDoctorCusOrderData";
                String serviceUrl = "https://api.clinic.example/WebService/DocService.asmx";
                // 命名空间
                String spaceName = "Doc";
                // SOAP Action
                String soapAction = spaceName+"/" + methodName;
                // 指定WebService的命名空间和调用的方法名
                HttpTransportSE httpSE = new HttpTransportSE(serviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                // 设置调用WebService接口需要传入的参数
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("customerSno", "");
                soapObject.addProperty("orderState", "");
                // Only page 1 with a page size of 100 is requested, so at most 100 orders reach
                // the list.
                soapObject.addProperty("strPageindex", "1");
                soapObject.addProperty("strPagesize", "100");
                soapObject.addProperty("doctorSno", GlobalApplication.Sno);
                
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                // dotNet makes ksoap2 encode the request in the form ASP.NET web services expect.
                soapserial.dotNet = true;
                try {
                    // 调用WebService
                    httpSE.call(soapAction, soapserial);
                    // The response's string form is the JSON text parsed by the Handler. On any
                    // exception no message is sent and the screen keeps its empty list.
                    String result = soapserial.getResponse().toString();
      				Message msg=handler.obtainMessage();
    				msg.obj=result;
    				handler.sendMessage(msg);
                } catch (SoapFault fault) {
                    Log.e("SoapFault",String.valueOf(fault.getMessage()));
                } catch (IOException e) {
                    Log.e("soap", String.valueOf(e.getMessage()));
                }catch (XmlPullParserException e) {
                    Log.e("XMLParse", String.valueOf(e.getMessage()));
                }

            }catch (Exception s){
                Log.e("SOAP", String.valueOf(s.getMessage()));
            }
        
    	}
    }
    
    
    /**
     * Renders one order per row and also acts as the click listener for every row's action button.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener{
    	private LayoutInflater inflater=null;
    	private List<Map<String, String>>list;
    	private Context context;
    	public ListAdapter(Context context,List<Map<String, String>>list) {
    		this.context=context;
    		inflater=LayoutInflater.from(context);
    		this.list=list;
		}
    	
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Uses the view-holder pattern: views are looked up once per inflated row and reused
			// through the tag when the ListView recycles convertView.
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.udoctor_order_list_item, null);
				holder = new ViewHolder();
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.phone=(TextView) convertView.findViewById(R.id.phone);
				holder.project=(TextView) convertView.findViewById(R.id.project);
				holder.time=(TextView) convertView.findViewById(R.id.time);
				holder.click=(Button) convertView.findViewById(R.id.click);
				holder.image1=(ImageView) convertView.findViewById(R.id.image1);
				holder.image2=(ImageView) convertView.findViewById(R.id.image2);
				holder.image3=(ImageView) convertView.findViewById(R.id.image3);
                convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
            // NowState "1" lights one dot with a "complete treatment" button, "2" lights two with
            // "upload record", and any other value, including a missing one, lights all three with
            // "uploaded". Every branch sets all three images because a recycled row keeps the
            // previous row's images.
            if ("1".equals(list.get(position).get("NowState"))) {
				holder.image1.setImageResource(R.drawable.doctor_order_point_red);
				holder.image2.setImageResource(R.drawable.doctor_order_point_blank);
				holder.image3.setImageResource(R.drawable.doctor_order_point_blank);
				holder.click.setText("完成治疗");
			}else if("2".equals(list.get(position).get("NowState"))){
				holder.image1.setImageResource(R.drawable.doctor_order_point_red);
				holder.image2.setImageResource(R.drawable.doctor_order_point_red);
				holder.image3.setImageResource(R.drawable.doctor_order_point_blank);
				holder.click.setText("上传病历");
			}else {
				holder.image1.setImageResource(R.drawable.doctor_order_point_red);
				holder.image2.setImageResource(R.drawable.doctor_order_point_red);
				holder.image3.setImageResource(R.drawable.doctor_order_point_red);
				holder.click.setText("已上传");
			}
		      holder.name.setText(list.get(position).get("CusName"));
		      holder.phone.setText(list.get(position).get("CusPhone"));
		      holder.project.setText(list.get(position).get("ProductName"));
		      holder.time.setText(list.get(position).get("BookDt"));
		      // The row position is stored on the button so the shared onClick can find which
		      // order was tapped.
		      holder.click.setTag(position);
		      holder.click.setOnClickListener(this);
              return convertView;  
		}
		
		
		@Override
		public void onClick(View v) {
			int p=(Integer) v.getTag();
			String beautifydetailsno=list.get(p).get("Sno");
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			Boolean iscallserver=false;
			// NowState must be numeric text here, since parseInt throws otherwise.
			int nowstate=Integer.parseInt(list.get(p).get("NowState"));
			
			params.put("doctorsno",GlobalApplication.Sno);
			params.put("orderdetailsno",beautifydetailsno);

            // For example, NowState 1 sends nowstate 2 to the server. State 2 opens
            // DoctorOrderDetail with the order's Sno. Any state above 2 only shows a toast. A
            // value of 0 or below matches no branch, leaves iscallserver false and does nothing.
            if(nowstate==1){
            	//点击我已完成治疗按钮
            	params.put("nowstate",2);
            	iscallserver=true;
            }else if(nowstate==2){
            	//点击我要上传病历　到上传病历页面
            	Intent intent=new Intent(getBaseContext(),DoctorOrderDetail.class);
            	intent.putExtra("beautifydetailsno", beautifydetailsno);
            	startActivity(intent);
                return;
            }else if(nowstate>2){
            	Toast.makeText(getBaseContext(), "您的病例已上传", Toast.LENGTH_SHORT).show();
                return;
            }

            if( iscallserver==true){
            	Log.i(getClass().getName(), "https://api.clinic.example/doctor.savebeautitydetailnowstate.go?" + params.toString());
            	// The post is asynchronous. Because the client is used from the UI thread, its
            	// callbacks are delivered back on that thread, which lets them show toasts and
            	// restart the activity.
            	client.post("https://api.clinic.example/doctor.savebeautitydetailnowstate.go",params,new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						//当HTTP 响应的状态码为200时执行此回调函数
						String s=new String(responseBody);
						try {
							JSONObject obj=new JSONObject(s);
							// An empty ErrorCode marks success. Content.state "0" then means the
							// server declined, and its msg is shown. Any other state confirms the
							// update and reloads the screen.
							if("".equals(obj.getString("ErrorCode"))){
							    JSONObject content=obj.getJSONObject("Content");
								if("0".equals(content.getString("state"))){
									Utils.longToast(DoctorOrder.this, content.getString("msg"));
								}else{
									Toast.makeText(getBaseContext(),"订单状态已更新", Toast.LENGTH_SHORT).show();
									Refresh();
								}
							}else{
								Log.e("Error", obj.getString("ErrorCode")+","+obj.getString("ErrorMessage"));
							}
						} catch (Exception e) {
							Log.e("json error", e.getMessage());
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// A failed request is only logged; the row keeps its old state and the
						// user sees nothing.
						Log.e("http error", error.getMessage());
					}
            	});
            }
		}
		
		/**
		 * Caches the row's views so getView avoids repeated findViewById calls on recycled rows.
		 */
		class ViewHolder { 
			TextView name;
			TextView phone;
			TextView project;
			TextView time;
			Button click;
			ImageView image1,image2,image3;
    }
    
    }
    
    /**
     * 重新启动一次
     */
    private void Refresh(){
        // Finishing this instance and starting a new one reruns onCreate, which fetches the orders
        // again; this is the only reload path after a state change.
        finish();
    	Intent intent =new Intent(DoctorOrder.this,DoctorOrder.class);
    	startActivity(intent);
    } 

    @Override
    public void onResume() {
        
        // Calls only the superclass, so returning from DoctorOrderDetail does not refresh the
        // list.
        super.onResume();
        
        
        
    }

    
}
