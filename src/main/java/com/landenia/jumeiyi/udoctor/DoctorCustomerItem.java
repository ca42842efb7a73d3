/*
 * Shows one customer's profile to the signed-in doctor and lets the doctor message, call, follow
 * or regroup that customer. onCreate binds the views, reads the customer serial from the launching
 * intent, then starts two independent async POSTs: getData fills the profile and the treatment
 * list, and getFocus sets the follow icon. The click handlers share the intent field and read the
 * obj profile that getData stores. changeGroup fetches the doctor's groups and shows a
 * single-choice dialog preselected by the current group name; updateGroup saves the choice and
 * then calls getData again to reload the screen. Every request sends GlobalApplication.Sno as the
 * doctor serial.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.chat.Chat;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看客户基本信息
 */
public class DoctorCustomerItem extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	//组件
	private TextView tvName, tvTelNo, tvCity, tvAge, groupname;
	private ImageView ivAvatar, ivSex, ivFollow, back;
	private RelativeLayout rlMsg, rlTel, rlGroup, rlMedical;
	private ListView lvBeauty;
	/**
	 * The field has the same name as the inner adapter class; it is replaced on every successful
	 * getData.
	 */
	private listAdapter listAdapter;
	//属性
	private List<Map<String, String>> listData, groupData;
	/**
	 * Customer serial from the "customersno" intent extra; getFocus, getData, following and
	 * updateGroup all do nothing when it is null or empty, while changeGroup does not check it.
	 */
	private String _customerSno;
	//intent	
	private Intent intent;
	/**
	 * Profile object from the last successful getData, and null before that; the message click
	 * reads truename from it inside a try, so the chat still opens without a title when it is
	 * missing.
	 */
	private JSONObject obj;
	//分组参数
	private int num;
	/**
	 * name holds the customer's group name from getData and is used to preselect the dialog row;
	 * gro_id and gro_name hold the row the doctor last picked.
	 */
	private  String name, gro_id, gro_name, groupSno;
	/**
	 * Group names kept in the same order as groupData, so a dialog index points at the matching
	 * groupData entry.
	 */
	private List<String> groupArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_customer_item);
		
		back = (ImageView) findViewById(R.id.back);
		ivAvatar = (ImageView) findViewById(R.id.avatar);
		ivFollow = (ImageView) findViewById(R.id.ivFollow);
		ivFollow.setOnClickListener(this);
		ivSex = (ImageView) findViewById(R.id.ivSex);
		tvName = (TextView) findViewById(R.id.tvName);
		rlMsg = (RelativeLayout) findViewById(R.id.rlMsg);
		rlMsg.setOnClickListener(this);
		rlTel = (RelativeLayout) findViewById(R.id.rlTel);
		tvTelNo = (TextView) findViewById(R.id.tvTelNo);
		rlTel.setOnClickListener(this);
		rlGroup = (RelativeLayout) findViewById(R.id.rlGroup);
		groupname = (TextView) findViewById(R.id.groupname);
		rlGroup.setOnClickListener(this);
		rlMedical = (RelativeLayout) findViewById(R.id.rlMedical);
		rlMedical.setOnClickListener(this);
		lvBeauty = (ListView) findViewById(R.id.lvBeauty);
		
		_customerSno = getIntent().getStringExtra("customersno");
		
		back.setOnClickListener(this);
		lvBeauty.setOnItemClickListener(this);

		// Both requests are asynchronous, so their responses can arrive in either order; each one
		// updates different views.
		getData();
		
		getFocus();
	}

	/**
	 * 获取关注状态
	 */
	private void getFocus() {
		try{
			// "".equals(null) is false, so a null serial fails the second test and no request is
			// sent.
			if (!"".equals(_customerSno) && _customerSno != null) {
				//初始化http
				AsyncHttpClient client = new AsyncHttpClient();
				//初始化参数
				RequestParams params = new RequestParams();
				params.put("customersno", _customerSno);
				params.put("doctorsno", GlobalApplication.Sno);
				//打印参数
		        Log.i("hasfocused", "https://cs.clinic.example/doctor.isfollowed.go?" + params.toString());
				//启动httpPost
				client.post("https://cs.clinic.example/doctor.isfollowed.go", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {}
							@Override 
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String s = new String(responseBody);
								try { 
									JSONObject object = new JSONObject(s);
									JSONObject content = object.getJSONObject("Content");
									// A state of "1" shows the followed icon; any other value, or
									// no response at all, leaves the off icon or sets it.
									if ("1".equals(content.getString("state"))) {
										ivFollow.setImageResource(R.drawable.follow);
									} else{
										ivFollow.setImageResource(R.drawable.follow_off);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取客户基本信息
	 */
	private void getData() {
		try{
			if (!"".equals(_customerSno) && _customerSno != null) {
				//初始化http
				AsyncHttpClient client = new AsyncHttpClient();
				//初始化参数
				RequestParams params = new RequestParams();
				params.put("customersno", _customerSno);
				params.put("doctorsno", GlobalApplication.Sno);
				//打印参数
		        Log.i("getcustomer", "https://cs.clinic.example/doctor.getcustomer.go?" + params.toString());
				//启动httpPost
				client.post("https://cs.clinic.example/doctor.getcustomer.go", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {}
							@Override 
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String s = new String(responseBody);
								try { 
									//JSON数据初始化
									JSONObject object = new JSONObject(s);
									
									//判断是否有错
									if (!"".equals(object.getString("ErrorCode"))) {
										// A non-empty ErrorCode is logged with its message before
										// the activity is finished.
										Log.e("Error", object.getString("ErrorCode") + "," + object.getString("ErrorMessage"));
										//退出
										finish();
									}
									
									//判断返回值			
									JSONObject content = object.getJSONObject("Content");
									// A state of "0" shows the server's msg as a toast and closes
									// the screen.
									if ("0".equals(content.getString("state"))) {
										Utils.shortToast(getBaseContext(), content.getString("msg"));
										//退出
										finish();
									}
									
									//返回值
									obj = content.getJSONObject("data");

									tvName.setText(obj.getString("truename"));
									tvTelNo.setText(obj.getString("logincellphone"));
									// Stored so that changeGroup can preselect this group in its
									// dialog.
									name = obj.getString("groupname");
									groupname.setText(name);
									
									//头像链接
									String avatar = obj.getString("picsrc");
									if (avatar.toLowerCase().indexOf("http://") != 0) {
										avatar = "http://cs.clinic.example/" + avatar;
									}

									//客户头像
									ImageLoader.getInstance()
											.displayImage(avatar, ivAvatar, GlobalApplication.options);
									
									//性别
									if ("1".equals(obj.getString("sextype"))) {
										// A sextype of "1" shows the male icon; any other value
										// shows the female icon.
										ivSex.setImageResource(R.drawable.male);
									} else {
										ivSex.setImageResource(R.drawable.female);
									}
									
									//美容列表
									JSONArray beautifyList = obj.getJSONArray("beautitylist");
									// The list is rebuilt on each call, so the reload after
									// updateGroup replaces the rows instead of appending to them.
									// A missing key in any entry throws and stops the parse, the
									// catch below logs it, and no new adapter is set.
									listData = new ArrayList<Map<String, String>>();
									for (int i = 0; i < beautifyList.length(); i++) {
										JSONObject json = beautifyList.getJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("beautifysno", json.getString("beautifysno"));
										map.put("beautifyid", json.getString("beautifyid"));
										map.put("orderno", json.getString("orderno"));
										map.put("totalamoumt", json.getString("totalamoumt"));
										map.put("customersno", json.getString("customersno"));
										map.put("status", json.getString("status"));
										map.put("typeno", json.getString("typeno"));
										map.put("paysno", json.getString("paysno"));
										map.put("beautifyremark", json.getString("beautifyremark"));
										map.put("beautitydetailsno", json.getString("beautitydetailsno"));
										map.put("beautifydetailid", json.getString("beautifydetailid"));
										map.put("productsno", json.getString("productsno"));
										map.put("buycount", json.getString("buycount"));
										map.put("productname", json.getString("productname"));
										map.put("buyprice", json.getString("buyprice"));
										map.put("amoumt", json.getString("amoumt"));
										map.put("producttype", json.getString("producttype"));
										map.put("beautifydetailremark", json.getString("beautifydetailremark"));
										map.put("isevaluate", json.getString("isevaluate"));
										map.put("evaluatedt", json.getString("evaluatedt"));
										map.put("evaluatelevel", json.getString("evaluatelevel"));
										map.put("evaluatecontents", json.getString("evaluatecontents"));
										map.put("evaluatereturncontents", json.getString("evaluatereturncontents"));
										map.put("truename", json.getString("truename"));
										map.put("phoneno", json.getString("phoneno"));
										map.put("nowstate", json.getString("nowstate"));
										map.put("createdt", json.getString("createdt"));
										listData.add(map);
									}
									// The adapter is created from listData, so a row position in
									// the ListView is the same as an index into listData.
									listAdapter = new listAdapter(getBaseContext(), listData);
									lvBeauty.setAdapter(listAdapter);
								} catch (Exception e) {
									Log.e("customer", e.getMessage());
								}
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		intent = new Intent(getBaseContext(), DoctorMedical.class);
		// The value is read from the key beautitydetailsno but sent under the extra name
		// beautifydetailsno.
		intent.putExtra("beautifydetailsno", listData.get(position).get("beautitydetailsno"));
		intent.putExtra("customersno", listData.get(position).get("customersno"));
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Every branch except back either starts an activity or sends a request; the shared intent
		// field is overwritten each time.
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.rlMsg:
				intent = new Intent(getBaseContext(), Chat.class);
				intent.putExtra("doctorSno", GlobalApplication.Sno);
				intent.putExtra("customerSno", _customerSno);
				intent.putExtra("fromType", "20150213142231226");
				try {
					// This throws and is caught when obj is still null because getData has not
					// succeeded yet.
					intent.putExtra("title", obj.getString("truename"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.rlTel:
				intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + tvTelNo.getText()));
				startActivity(intent);
				break;
			case R.id.rlGroup:
				changeGroup();
				break;
			// The follow icon and the medical row both run the same follow request.
			case R.id.ivFollow:
			case R.id.rlMedical:
				following();
				break;
			}
	}
	

	/**
	 * 关注/取消关注
	 */
	private void following() {
		try{
			// The server returns the new follow state and the icon is set from that reply, not
			// flipped locally, so the icon matches the server after each tap.
			if (!"".equals(_customerSno) && _customerSno != null) {
				//初始化http
				AsyncHttpClient client = new AsyncHttpClient();
				//初始化参数
				RequestParams params = new RequestParams();
				params.put("customersno", _customerSno);
				params.put("doctorsno", GlobalApplication.Sno);
				//打印参数
		        Log.i("following", "https://cs.clinic.example/doctor.following.go?" + params.toString());
				//启动httpPost
				client.post("https://cs.clinic.example/doctor.following.go", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								// A failure only logs the error, so the icon keeps its previous
								// state.
								Log.e("following", error.getMessage());
							}
							@Override 
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String s = new String(responseBody);
								try { 
									//JSON数据初始化
									JSONObject object = new JSONObject(s);
									
									//1:关注,0:取消关注
									JSONObject content = object.getJSONObject("Content");
									if ("1".equals(content.getString("state"))) {
										ivFollow.setImageResource(R.drawable.follow);
									} else{
										ivFollow.setImageResource(R.drawable.follow_off);
									}
								} catch (Exception e) {
									Log.e("following", e.getMessage());
								}
							}
						});
			}
		} catch (Exception e) {
			Log.e("following", e.getMessage());
		}	
	}
	/**
	 * 获取医生的自定义组列表
	 */
	private void changeGroup() {
		//初始化http
		AsyncHttpClient client = new AsyncHttpClient();
		//初始化参数
		RequestParams params = new RequestParams();
		// The group list depends only on the doctor, so this request does not check the customer
		// serial.
		params.put("doctorsno", GlobalApplication.Sno);
		//打印参数
        Log.i("getgrouplist", "https://cs.clinic.example/doctor.getgrouplist.go?" + params.toString());
		//启动httpPost
		client.post("https://cs.clinic.example/doctor.getgrouplist.go", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,
										  Header[] headers, byte[] responseBody,
										  Throwable error) {
						// The body may be null on a network failure, so it is replaced with an
						// empty string before the error message is appended.
						Utils.longToast(DoctorCustomerItem.this, (responseBody == null ? "" : new String(responseBody)) + error.getMessage());
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
						    			  byte[] responseBody) {
						String s = new String(responseBody);
						JSONObject object;
						try {
							//JSON数据初始化
							object = new JSONObject(s);
							
							//判断是否有错
							if (!"".equals(object.getString("ErrorCode"))) {
								Log.e("Error", object.getString("ErrorCode") + "," + object.getString("ErrorMessage"));
							} else {
								//判断返回值			
								JSONObject content = object.getJSONObject("Content");
								// A state of "0" shows the server's msg; any other state builds
								// the dialog from data.
								if ("0".equals(content.getString("state"))) {
									Utils.longToast(DoctorCustomerItem.this, content.getString("msg"));
								} else {
									JSONArray data = content.getJSONArray("data");
									groupData = new ArrayList<Map<String, String>>();
									groupArray = new ArrayList<String>();
									for (int i = 0; i < data.length(); i++) {
										// Each row has its own try, so a bad row is skipped. Both
										// lists are added to only after every field has been read,
										// which keeps groupData and groupArray aligned.
										try {
											JSONObject json = data.getJSONObject(i);
											Map<String, String> map = new HashMap<String, String>();
											map.put("groupid", json.getString("groupid"));
											map.put("groupname", json.getString("groupname"));
											map.put("groupnum", json.getString("groupnum"));
											groupData.add(map);
											groupArray.add(json.getString("groupname"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(DoctorCustomerItem.this).setTitle("请选择分组");
									String[] arr = groupArray.toArray(new String[groupArray.size()]);
									//默认选中客户当前所在分组
									for (int n = 0; n < arr.length; n++) {
										// The last matching name wins. If nothing matches, num
										// keeps its previous value, which is 0 on the first open.
										// For example, groups [A, B, C] with name "B" give num 1.
										if (arr[n].equals(name)) {
											num = n;
										}
									}
									builder.setSingleChoiceItems(
											arr,
											num,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// which is the tapped row index, valid for groupData
													// because of the aligned lists built above.
													gro_id = groupData.get(which).get("groupid");
													updateGroup(gro_id);
													gro_name = groupData.get(which).get("groupname");
													// The label changes immediately, before the save is
													// confirmed; a successful save then runs getData,
													// which also updates name for the next dialog.
													groupname.setText(gro_name);
												}
									}).setNegativeButton("取消", null).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	private void updateGroup(String groupid) {
		// groupid comes from the chosen dialog row; nothing is sent without a customer serial.
		if (!"".equals(_customerSno) && _customerSno != null) {
			//初始化http
			AsyncHttpClient client = new AsyncHttpClient();
			//初始化参数
			RequestParams params = new RequestParams();
			params.put("doctorsno", GlobalApplication.Sno);
			params.put("customersno", _customerSno);
			params.put("groupid", groupid);
			//打印参数
	        Log.i("savecustomergroup", "https://cs.clinic.example/doctor.savecustomergroup.go?" + params.toString());
			//启动httpPost
			client.post("https://cs.clinic.example/doctor.savecustomergroup.go", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							Utils.longToast(DoctorCustomerItem.this, (responseBody == null ? "" : new String(responseBody)) + error.getMessage());
						}
						@Override 
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String s = new String(responseBody);
							try { 
								//JSON数据初始化
								JSONObject object;
								object = new JSONObject(s);
								
								//1:成功,其他:失败
								JSONObject content = object.getJSONObject("Content");
								// A state of "1" reloads the profile so the group name and the
								// treatment rows match the server; any other state leaves the
								// label showing the unsaved choice.
								if ("1".equals(content.getString("state"))) {
									Utils.longToast(getBaseContext(), "更新分组成功！");
									getData();
								} else{
									Utils.longToast(getBaseContext(), "更新分组失败，请重试！");
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON shows the parser's message as a
								// toast.
								Utils.longToast(getBaseContext(), e.getMessage());
							}
						}
					});
		}
	}
	
	//美容内列表
	private class listAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<Map<String, String>> list;

		/**
		 * Keeps the list reference it is given; getData passes listData, so getCount reflects that
		 * same list.
		 */
		public listAdapter(Context context, List<Map<String, String>> list){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A row view is inflated only when no recycled view is offered; the ViewHolder in the
			// tag lets recycled rows skip the findViewById calls.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.center_doctor_customer_item_medical_item, null);
				vh.datetime = (TextView) convertView.findViewById(R.id.datetime);
				vh.project = (TextView) convertView.findViewById(R.id.project);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Each row shows only the creation time and the product name from the record at that
			// position.
			vh.datetime.setText(listData.get(position).get("createdt"));
			vh.project.setText(listData.get(position).get("productname"));
			return convertView;
		}

		class ViewHolder {
			TextView datetime;
			TextView project;
		}
	}	
}
