/*
 * Shows one patient group for the signed-in doctor and lets the user rename it, change its
 * members, save it or delete it. On start it loads the group name and member list from the group
 * service into listData, which the inner adapter draws as an avatar grid. Members are also tracked
 * as comma-joined id strings: customers holds the loaded ids, customers_sno and its parallel name
 * and picture strings hold picks returned from DoctorManage, and customersno_dels holds ids tapped
 * for removal. The finish click merges these strings into one member list before postData sends
 * it. Every server call is asynchronous and updates the screen from its success handler.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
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
 * Serves as the click listener for the back, finish, delete and add-member views, and dispatches
 * on the view id.
 */
public class DoctorGroupEdit extends Activity implements OnClickListener {

	private ImageView back;
	private TextView submit, delete, member_manage_add, member_manage_del;
	/**
	 * Comes from the launching intent; when it is null or empty neither load method sends a
	 * request and the grid stays without an adapter.
	 */
	private String groupid;
	
	private GridView gridView;
	private EditText name;
	private ListAdapter listAdapter; 
	/**
	 * The plural names hold comma-joined lists, and customers_sno, truename1s and picsrc1s are
	 * parallel, so index i of each describes the same picked member.
	 */
	private String customers, customers_sno, truename1s, picsrc1s, customer_sno, truename1, picsrc1, customersno_dels, customersno, truename, avatar;
	private String[] customer_sno_arr, truename1_arr, picsrc1_arr, customersno_del;
	/**
	 * Backs the grid with one map per member cell, keyed by customersno, truename and picsrc; both
	 * loaders replace it and avatar taps remove from it.
	 */
	private List<Map<String, String>> listData;
	/**
	 * Keeps the last user object parsed by the load loops.
	 */
	private JSONObject json;
	private ArrayList<String> snoGrid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_group_edit);
		back = (ImageView) findViewById(R.id.back);
		submit = (TextView) findViewById(R.id.finish);
		delete = (TextView) findViewById(R.id.delete);
		
		member_manage_add = (TextView) findViewById(R.id.member_manage_add);
		member_manage_del = (TextView) findViewById(R.id.member_manage_del);
		
		gridView = (GridView) findViewById(R.id.gridView);
		name = (EditText) findViewById(R.id.name);
		
		groupid = getIntent().getStringExtra("groupid");
		
		snoGrid = new ArrayList<String>();
		
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		delete.setOnClickListener(this);
		member_manage_add.setOnClickListener(this);
		// The member-delete toggle gets its listener from the adapter's getView, so it only
		// responds once the grid has drawn a cell.
		getData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Sends the same request as getData and then appends the members picked in DoctorManage to the
	 * grid; onActivityResult calls it after those picks arrive. It does not add to customers.
	 */
	public void refreshData() {
		// "".equals accepts null, so a null group id fails the second test rather than throwing.
		if (!"".equals(groupid) && groupid != null) {
			RequestParams params = new RequestParams();
			params.put("doctorsno", GlobalApplication.Sno);
			params.put("groupid", groupid);
			// Asks for the first page of at most 50 members.
			params.put("toPage", 1);
			params.put("Count_per_Page", 50);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.example/doctor.getdoctorgroup.go", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String s = new String(responseBody);
					try {
						JSONObject object = new JSONObject(s);
						// A non-empty ErrorCode signals a service-level failure even when the HTTP
						// call succeeded.
						if(!"".equals(object.getString("ErrorCode"))){
							Log.e("Error", object.getString("ErrorCode")+","+object.getString("ErrorMessage"));
							finish();
						}
						JSONObject content = object.getJSONObject("Content");
						// A state of "0" carries a user-facing message that is shown before
						// closing.
						if("0".equals(content.getString("state"))) {
							Utils.longToast(DoctorGroupEdit.this, content.getString("msg"));
							finish();
						}
						JSONObject data = content.getJSONObject("data");
						name.setText(data.getString("groupname"));
						
						JSONArray userlist = data.getJSONArray("userlist");
						listData = new ArrayList<Map<String, String>>();
						
						for (int i = 0; i < userlist.length(); i++) {
							json = userlist.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("customersno", json.getString("customersno"));
							// Falls back to the nickname when the real name is an empty string.
							map.put("truename","".equals(json.getString("truename")) ? json.getString("nickname") : json.getString("truename"));
							map.put("picsrc", json.getString("picsrc"));
							listData.add(map);
						}
						// Strips "null," fragments, then walks the three parallel strings by
						// index; for example "a,b" with names "Li,Wang" adds two cells, a→Li and
						// b→Wang.
						if (customers_sno != null && !"".equals(customers_sno)) {
							customers_sno = customers_sno.replace("null,", "");
							truename1s = truename1s.replace("null,", "");
							picsrc1s = picsrc1s.replace("null,", "");
							customer_sno_arr = customers_sno.split(",");
							for (int i = 0; i<customer_sno_arr.length; i++) {
								customer_sno = customers_sno.split(",")[i];
								truename1 = truename1s.split(",")[i];
								picsrc1 = picsrc1s.split(",")[i];
								Map<String, String> map = new HashMap<String, String>();
								map.put("customersno", customer_sno);
								map.put("truename", truename1);
								map.put("picsrc", picsrc1);
								listData.add(map);
							}
						}
						// A fresh adapter is set on each load so the grid rereads the rebuilt
						// listData.
						listAdapter = new ListAdapter(getBaseContext());
						gridView.setAdapter(listAdapter);
					} catch (JSONException e) {
						Log.e("doctorgroup", e.getMessage());
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.e("post", error.getMessage());
				}
			});
		}
	}
	public void getData() {
		if (!"".equals(groupid) && groupid != null) {
			RequestParams params = new RequestParams();
			params.put("doctorsno", GlobalApplication.Sno);
			params.put("groupid", groupid);
			params.put("toPage", 1);
			params.put("Count_per_Page", 50);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.example/doctor.getdoctorgroup.go", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String s = new String(responseBody);
					try {
						JSONObject object = new JSONObject(s);
						if(!"".equals(object.getString("ErrorCode"))){
							Log.e("Error", object.getString("ErrorCode")+","+object.getString("ErrorMessage"));
							finish();
						}
						JSONObject content = object.getJSONObject("Content");
						if("0".equals(content.getString("state"))) {
							Utils.longToast(DoctorGroupEdit.this, content.getString("msg"));
							finish();
						}
						JSONObject data = content.getJSONObject("data");
						name.setText(data.getString("groupname"));
						
						JSONArray userlist = data.getJSONArray("userlist");
						listData = new ArrayList<Map<String, String>>();
						
						for (int i = 0; i < userlist.length(); i++) {
							json = userlist.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("customersno", json.getString("customersno"));
							map.put("truename","".equals(json.getString("truename")) ? json.getString("nickname") : json.getString("truename"));
							map.put("picsrc", json.getString("picsrc"));
							listData.add(map);
							// Builds the loaded ids into customers with a comma before each later
							// id, for example "1,2,3".
							customers += ("".equals(customers) ? "" : ",") + json.getString("customersno");
						}
						if (customers_sno != null && !"".equals(customers_sno)) {
							customer_sno_arr = customers_sno.split(",");
							for (int i = 1; i<customer_sno_arr.length; i++) {
								customer_sno = customers_sno.split(",")[i];
								truename1 = truename1s.split(",")[i];
								picsrc1 = picsrc1s.split(",")[i];
								Map<String, String> map = new HashMap<String, String>();
								map.put("customersno", json.getString("customersno"));
								map.put("truename", truename1);
								map.put("picsrc", picsrc1);
								listData.add(map);
							}
						}
						// Same as refreshData: the grid is rebuilt from the new listData.
						listAdapter = new ListAdapter(getBaseContext());
						gridView.setAdapter(listAdapter);
					} catch (JSONException e) {
						Log.e("doctorgroup", e.getMessage());
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
			});
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			// An empty group name blocks saving and shows a toast instead.
			if ("".equals(name.getText().toString())) {
				Utils.shortToast(getBaseContext(), "请输入分组名称！");
				break;
			}
			// Appends each picked id after a comma, so customers "1,2" with picks "3,4" becomes
			// "1,2,3,4".
			if (!"".equals(customers_sno) && customers_sno != null) {
				customer_sno_arr = customers_sno.split(",");
				for (int i = 0; i < customer_sno_arr.length; i++) {
					if (customer_sno_arr == null) {
						return;
					}
					customers +=  (i==customer_sno_arr.length ? customer_sno_arr[i] : ","+ customer_sno_arr[i]);
				}
			}
			// For example, customers "12,3,123" with removals "3" becomes ",12,3,123,", then
			// ",12,123,", then "12,123".
			if (!"".equals(customersno_dels) && customersno_dels != null) {
				customersno_del = customersno_dels.split(",");
				for (int i = 0; i < customersno_del.length; i++) {
					// remove whole entries only: no other id cut as a substring, no stray comma left
					customers = ("," + customers + ",").replace("," + customersno_del[i] + ",", ",").replaceAll("^,|,$", "");
				}
			}
			// appending to the unset field leaves a leading "null," behind
			if (customers != null) {
				customers = customers.replace("null,", "");
			}
			
			// Sends the merged list; the screen closes only when the server reports state "1".
			postData();
			break;
		case R.id.member_manage_add:
			// Passes the current ids, the earlier picks and the group id to DoctorManage; the new
			// picks come back through onActivityResult.
			Intent intent = new Intent(getApplication(), DoctorManage.class);
			
			intent.putExtra("customers", customers);
			intent.putExtra("customers_sno_back", customers_sno);
			intent.putExtra("groupid", groupid);
			startActivityForResult(intent, 0);
			break;
		case R.id.delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确定要删除吗？");
			// The "是" (yes) choice is on the negative button and triggers the delete, while "否"
			// (no) on the positive button only closes the dialog.
			builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteGroup();
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The dialog cannot be dismissed with back or an outside tap, so the user has to pick
			// one of the two buttons.
			builder.setCancelable(false);
			builder.create();
			builder.show();
			break;
		}
	}
	
	/**
	 * Asks the service to delete this group for the current doctor. The server message is toasted,
	 * and the activity closes on state "1". A non-empty ErrorCode is only logged, and the screen
	 * stays open.
	 */
	private void deleteGroup() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("doctorsno", GlobalApplication.Sno);
		params.put("groupid", groupid);
		Log.i("delete group", "https://api.example/doctor.deletegroup.go"+"?"+params.toString());
		client.post("https://api.example/doctor.deletegroup.go", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String s = new String(responseBody);
				try {
					JSONObject object = new JSONObject(s);
					if(!"".equals(object.getString("ErrorCode"))){
						Log.e("Error", object.getString("ErrorCode")+","+object.getString("ErrorMessage"));
						return;
					}
					JSONObject content = object.getJSONObject("Content");
					Utils.longToast(DoctorGroupEdit.this, content.getString("msg"));
					if("1".equals(content.getString("state"))) {
						finish();
					}
				} catch (JSONException e) {
					Log.e("json", e.getMessage());
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("http post", error.getMessage());
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void postData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("groupid", groupid);
		params.put("groupname", name.getText());
		params.put("doctorsno", GlobalApplication.Sno);
		// Can still be null here when no member list was loaded and nothing was picked.
		params.put("customers",customers);
		Log.i("savegroup", "https://api.example/doctor.savegroup.go"+"?"+params.toString());
		client.post("https://api.example/doctor.savegroup.go", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String s = new String(responseBody);
				try {
					JSONObject json = new JSONObject(s);
					if(!"".equals(json.getString("ErrorCode"))){
						Log.e("Error", json.getString("ErrorCode")+","+json.getString("ErrorMessage"));
						return;
					}
					JSONObject content = json.getJSONObject("Content");
					Utils.longToast(DoctorGroupEdit.this, content.getString("msg"));
					if("1".equals(content.getString("state"))) {
						finish();
					}
				} catch (Exception e) {
					Log.e("json error", e.getMessage());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i("save group", error.getMessage());
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
	    // Switches on resultCode alone, so any RESULT_OK result is handled, whatever its request
	    // code.
	    switch (resultCode) {
	    case RESULT_OK:
	        Bundle bundle = data.getExtras();
	        // Stores three parallel comma-joined strings of ids, names and picture paths;
	        // refreshData and the finish click both read them later.
	        customers_sno = bundle.getString("customers_sno");
	        truename1s = bundle.getString("truename");
	        picsrc1s = bundle.getString("picsrc");
	        // Reloads the server list and then appends these picks, so the grid shows old and new
	        // members together.
	        refreshData();
	        break;

	    default:
	        break;
	    }
	}
	/**
	 * Draws each member as a name and an avatar. Its flag switches the grid into delete mode,
	 * where tapping an avatar removes that member.
	 */
	private class ListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		/**
		 * Toggled by the member-delete view; while true, avatar taps remove members and the delete
		 * badge is shown.
		 */
		private Boolean flag = false;
		
		public ListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			// Inflates a cell only when no recycled view is passed in, and caches its child views
			// in a ViewHolder tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.center_doctor_group_edit_user_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.pic_del = (ImageView) convertView.findViewById(R.id.pic_del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(listData.get(position).get("truename"));
			if (flag) {
				holder.pic_del.setVisibility(View.VISIBLE);
			}
			String avatar = listData.get(position).get("picsrc");
			if(avatar.toLowerCase().indexOf("http://")!=0){
			    avatar = "http://api.example/" + avatar;
			}
			ImageLoader.getInstance().displayImage(avatar, holder.avatar, GlobalApplication.options);
			holder.avatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Records the tapped id in customersno_dels for the finish click and drops
						// it from listData, then resets the adapter so the grid redraws without
						// that cell.
						if (flag) {
							String customer_del_sno = listData.get(position).get("customersno");
							customersno_dels += ("".equals(customersno_dels) ? "" : ",")+customer_del_sno;
							for (int i = 0; i < listData.size(); i++) {
								if (listData.get(i).get("customersno").equals(customer_del_sno)) {
									listData.remove(i);
								}
							}
							gridView.setAdapter(listAdapter);
						}
					}
				});
			// This listener is reassigned on every getView call, but each instance does the same
			// thing and shares the one adapter's flag.
			member_manage_del.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Delete mode can only be toggled once a member id string exists.
					if (!"".equals(customers)) {
						flag = !flag;
						gridView.setAdapter(listAdapter);
					}
				}
			});
			return convertView;
		}
		/**
		 * Holds a cell's child views so recycled cells skip the findViewById lookups.
		 */
		private class ViewHolder {
			TextView name;
			ImageView avatar, pic_del;
		}
	}

}
