/*
 * Lists the customer's beauty log entries and lets each one be deleted. onCreate sets up two
 * main-thread Handlers, one for the list read and one for delete replies, and starts a worker
 * thread that calls GetMyCustomerBeautifyLogData. Its reply is parsed from the
 * customerBeautifyLogData array into listData and shown through the inner CustomerPathListAdapter.
 * A row's delete text opens a confirmation dialog, which starts a DeleteCustomerBeautifyLogBySno
 * thread with that row's Sno and removes the row from listData at once, without waiting for the
 * reply. The write image opens WritePathActivity, and back closes the screen.
 */
package com.landenia.jumeiyi.ucustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.photo.WritePathActivity;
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

/**
 * 美丽轨迹
 */
public class CustomerPath extends Activity implements View.OnClickListener{

	private ImageView back;
	private ImageView write;
	private ListView listView;
	
	/**
	 * Holds the same list object as listData, so removing from listData also changes what this
	 * adapter shows.
	 */
	CustomerPathListAdapter listadapter = null;
	
	private List<Map<String, String>> listData;
	
	private Handler handlerGetMyCustomerBeautifyLogData;
	private Handler handlerDeleteCustomerBeautifyLogBySno;
	
	/**
	 * Overwritten for each parsed entry, so after the loop it holds the Sno of the last one.
	 */
	private String snoS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_path);
		
		back = (ImageView) findViewById(R.id.back);
		write = (ImageView) findViewById(R.id.write);
		listView = (ListView) findViewById(R.id.listview);
		
		// 读取美丽轨迹数据
		handlerGetMyCustomerBeautifyLogData = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">MinePath<<<<<<<<<<<<<", (String) msg.obj);
					
					// Replaced on each read response; the adapter built below keeps a reference to
					// this exact list.
					listData = new ArrayList<Map<String, String>>();
					JSONArray listArray = object.getJSONArray("customerBeautifyLogData");
					for (int i = 0; i <listArray.length(); i++) {
						JSONObject project = listArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						
						// A missing key makes getString throw, which aborts the loop and skips
						// setting the adapter, so the screen shows nothing new.
						map.put("CityName", project.getString("CityName"));
						map.put("ClickCount", project.getString("ClickCount"));
						map.put("Contents", project.getString("Contents"));
						map.put("CreateDt", project.getString("CreateDt"));
						map.put("CusPicSrc", project.getString("CusPicSrc"));
						map.put("CustomerName", project.getString("CustomerName"));
						map.put("DiscussCount", project.getString("DiscussCount"));
						map.put("DoctorName", project.getString("DoctorName"));
						map.put("HospitalName", project.getString("HospitalName"));
						map.put("HospitalSno", project.getString("HospitalSno"));
						map.put("PicSrc", project.getString("PicSrc"));
						map.put("PicSrc2", project.getString("PicSrc2"));
						map.put("ProName", project.getString("ProName"));
						map.put("ProductSno", project.getString("ProductSno"));
						map.put("Sno", project.getString("Sno"));
						map.put("DoctorSno", project.getString("DoctorSno"));
						
						snoS = project.getString("Sno");
						
						listData.add(map);
						Log.e(">>PicSrc>>>>>>>>>>>>>>>>>>", project.getString("PicSrc"));
					}
					
					listadapter  = new CustomerPathListAdapter(getBaseContext(), listData);
					listView.setAdapter(listadapter);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Started right after its Handler is assigned, since the worker thread reads that field
		// when posting.
		GetMyCustomerBeautifyLogData(handlerGetMyCustomerBeautifyLogData);
		
		// 删除美丽轨迹
		handlerDeleteCustomerBeautifyLogBySno = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果
				if (msg.obj == null) {
					return;
				}
				try {
					new JSONObject((String) msg.obj);
					Log.e(">handlerDeleteCustomerBeautifyLogBySno<<<<<<<<<<<<<", (String) msg.obj);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		
		back.setOnClickListener(this);
		write.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.write:
			// Started with startActivity, so no result comes back to this screen.
			Intent intent = new Intent (getBaseContext(), WritePathActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Binds each map in list to one row of customer_path_list_item and reuses rows through
	 * ViewHolder tags.
	 */
	public class CustomerPathListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Context context;
		private List<Map<String, String>> list;

		public CustomerPathListAdapter(Context context,
				List<Map<String, String>> list) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			// The row count follows the backing list directly, so a removal shows up once the
			// adapter is set again.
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
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Otherwise the holder
			// cached in its tag is reused, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.customer_path_list_item, null);
				holder = new ViewHolder();
				
				holder.clickcount = (TextView) convertView.findViewById(R.id.look);
				holder.contents = (TextView) convertView.findViewById(R.id.content);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				// The date field is looked up from the view with id name, and it displays
				// CreateDt.
				holder.date = (TextView) convertView.findViewById(R.id.name);
				holder.discusscount = (TextView) convertView.findViewById(R.id.message);
				
				holder.pic = (ImageView) convertView.findViewById(R.id.image1);
				holder.pic2 = (ImageView) convertView.findViewById(R.id.image2);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			holder.clickcount.setText(list.get(position).get("ClickCount"));
			holder.contents.setText(list.get(position).get("Contents"));
			holder.date.setText(list.get(position).get("CreateDt"));
			holder.discusscount.setText(list.get(position).get("DiscussCount"));
			// Both images go through the shared ImageLoader instance with
			// GlobalApplication.options; PicSrc fills image1 and PicSrc2 fills image2.
			ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc"), holder.pic, GlobalApplication.options);
			ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc2"), holder.pic2, GlobalApplication.options);
			
			// A new listener is attached on every bind, so a recycled row's delete button acts on
			// its current position rather than the one it was first built for.
			holder.delete.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					showInfo(position);
				}
			});
			
			
			
			return convertView;
		}

		public final class ViewHolder {
			TextView date;
			TextView contents;
			TextView delete;
			
			ImageView pic;
			ImageView pic2;
			
			TextView discusscount;// 评论数
			TextView clickcount;// 浏览数
		}

	}

	// 读取美丽轨迹数据
	public void GetMyCustomerBeautifyLogData(Handler handlerGetMyCustomerBeautifyLogData) {
		// Sets the field the worker thread posts to; the call from onCreate passes the same
		// Handler.
		this.handlerGetMyCustomerBeautifyLogData = handlerGetMyCustomerBeautifyLogData;
		new GetMyCustomerBeautifyLogData().start();
	}

	private class GetMyCustomerBeautifyLogData extends Thread {
		public GetMyCustomerBeautifyLogData() {
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "GetMyCustomerBeautifyLogData";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PWD");
				soapObject.addProperty("customerSno",
						"YOUR_CUSTOMER_SNO");

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				soapserial.dotNet = true;

				try {
					// IO and parse errors are only printed, so the flow still reaches getResponse.
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}

				String result = null;
				// A SoapFault posts a null result, which the Handler ignores. Other exceptions go
				// to the outer catch and nothing is posted.
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				Message msg = handlerGetMyCustomerBeautifyLogData.obtainMessage();
				msg.obj = result;
				handlerGetMyCustomerBeautifyLogData.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 删除美丽轨迹
	public void DeleteCustomerBeautifyLogBySno(
			Handler handlerDeleteCustomerBeautifyLogBySno, String sno) {
		// The thread reads this field when it posts, so it is stored before start; showInfo passes
		// the Handler already held in the field.
		this.handlerDeleteCustomerBeautifyLogBySno = handlerDeleteCustomerBeautifyLogBySno;
		new DeleteCustomerBeautifyLogBySno(sno).start();
	}

	private class DeleteCustomerBeautifyLogBySno extends Thread {
		String sno;

		public DeleteCustomerBeautifyLogBySno(String sno) {
			this.sno = sno;
		}

		@Override
		public void run() {
			super.run();
			try {
				String methodName = "DeleteCustomerBeautifyLogBySno";
				String sreviceUrl = "https://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PWD");
				soapObject.addProperty("customerSno",
						"YOUR_CUSTOMER_SNO");
				// logSno identifies the entry to delete and comes from the row's Sno value.
				soapObject.addProperty("logSno", sno);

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
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				Message msg = handlerDeleteCustomerBeautifyLogBySno.obtainMessage();
				msg.obj = result;
				handlerDeleteCustomerBeautifyLogBySno.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Asks for confirmation, and on the positive button deletes the entry at position both on the
	 * server and locally.
	 */
	public void showInfo(final int position){  
        new AlertDialog.Builder(this)
         .setTitle("提示")  
         .setMessage("确定要删除吗？")  
         .setPositiveButton("确定",   new DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  
                    	// The Sno is read before the removal below; reversing the order would send
                    	// the Sno of the following row. For example, with rows A, B, C and
                    	// position 1, B's Sno is sent, then B is removed, leaving A and C.
                    	DeleteCustomerBeautifyLogBySno(handlerDeleteCustomerBeautifyLogBySno, 
                    			listData.get(position).get("Sno"));
        				listData.remove(position);
        				// Setting the same adapter again makes the ListView rebuild its rows from
        				// the shortened list, so each row's delete listener gets its new position.
        				listView.setAdapter(listadapter);
                }  
         }).show();  
	}  
}
