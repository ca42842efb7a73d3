/*
 * Lists the signed-in doctor's groups and opens DoctorGroupEdit, either for a tapped group with
 * its groupid or with no extra from the new-group button. getData runs on every onResume, so the
 * list is fetched again each time the screen returns to the front. It posts GlobalApplication.Sno,
 * turns the reply's Content.data rows into maps of groupid, groupname and groupnum, and sets a
 * fresh ListAdapter over them. Network replies arrive through loopj callbacks on the main thread,
 * so views are set directly inside them.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生的分组列表：点分组进入编辑，点“新建”新建分组
 */
public class DoctorGroup extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView back;
	private TextView addnew;
	private ListView listView;
	/**
	 * Rows from the latest parsed reply, each a map with groupid, groupname and groupnum; it is
	 * null until a reply is parsed and is replaced, not cleared, on reload.
	 */
	private List<Map<String, String>> listData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_group);

		back = (ImageView) findViewById(R.id.back);
		addnew = (TextView) findViewById(R.id.addnew);
		listView = (ListView) findViewById(R.id.listview);

		back.setOnClickListener(this);
		addnew.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		// Reloading here instead of in onCreate refetches the list each time the screen returns,
		// for example after DoctorGroupEdit closes.
		super.onResume();
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addnew:
			// Started without a groupid extra, unlike onItemClick.
			startActivity(new Intent(this, DoctorGroupEdit.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DoctorGroupEdit.class);
		// position indexes listData directly because the list has no header rows, so row 0 is the
		// first group.
		intent.putExtra("groupid", listData.get(position).get("groupid"));
		startActivity(intent);
	}

	private void getData() {
		// A new client for each load; its callbacks run on the calling thread's looper, which here
		// is the main thread.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("doctorsno", GlobalApplication.Sno);
		client.post("http://service.example/doctor.getgrouplist.go", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// A non-empty ErrorCode stops here with only a log line and leaves the old
					// rows on screen; a missing ErrorCode key throws and is handled by the catch
					// below.
					if (!"".equals(object.getString("ErrorCode"))) {
						Log.e("Error", object.getString("ErrorCode") + "," + object.getString("ErrorMessage"));
						return;
					}
					JSONObject content = object.getJSONObject("Content");
					listData = new ArrayList<Map<String, String>>();
					// State "0" means there are no rows: its msg is shown, and an adapter over the
					// empty list replaces the old rows.
					if ("0".equals(content.getString("state"))) {
						Utils.shortToast(DoctorGroup.this, content.getString("msg"));
					} else {
						JSONArray data = content.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("groupid", data.getJSONObject(i).getString("groupid"));
							map.put("groupname", data.getJSONObject(i).getString("groupname"));
							map.put("groupnum", data.getJSONObject(i).getString("groupnum"));
							listData.add(map);
						}
					}
					listView.setAdapter(new ListAdapter(getBaseContext(), listData));
				} catch (Exception e) {
					// Parse errors, including a missing key in any row, are only logged.
					Log.e("group", String.valueOf(e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// error.getMessage() can be null, and shortToast then shows the text "null".
				Utils.shortToast(DoctorGroup.this, error.getMessage());
			}
		});
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Map<String, String>> list;

		public ListAdapter(Context context, List<Map<String, String>> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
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
			// Positions serve as ids because the maps carry no numeric id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: inflation and the findViewById lookups happen only for a new row,
			// and the holder stored in the tag is reused after that.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.center_doctor_group_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).get("groupname"));
			// groupnum gets the suffix 人, so "5" is shown as "5人".
			holder.num.setText(list.get(position).get("groupnum") + "人");
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView num;
		}
	}
}
