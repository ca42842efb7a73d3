/*
 * Shows the orders of one customer, named by the launching Intent's extras, as a list of date and
 * product rows. onCreate reads the customersno and customername extras, then getData posts
 * customersno to the server. When the reply reports success, getData fills listData with one
 * string map per record and only then attaches ListAdapter, which reads listData directly. Tapping
 * a row passes that row's detail number, product name and customersno on to DoctorMedical.
 * listData stays null until a successful reply arrives, so the adapter and the click handler both
 * rely on that order.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class DoctorBeautify extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ImageView back;
	private TextView title;
	private ListView listView;
	private ListAdapter listAdapter;
	private String stringResult;
	private Handler handler;
	private List<Map<String, String>> listData;
	private Intent intent;
	private String _customerSno;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_beautify);
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView)findViewById(R.id.title);
		listView = (ListView)findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		// Must be read before getData runs, because getData posts this value as the customersno
		// parameter.
		_customerSno = getIntent().getStringExtra("customersno");
		// The title is the customername extra followed by a fixed suffix; if the extra is missing,
		// string concatenation shows the text null.
		title.setText(getIntent().getStringExtra("customername") + "的订单");
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		intent = new Intent(getBaseContext(), DoctorMedical.class);
		// The map key read here is spelled beautitydetailsno, matching the key written in getData,
		// while the extra is named beautifydetailsno for DoctorMedical.
		intent.putExtra("beautifydetailsno", listData.get(position).get("beautitydetailsno"));
		intent.putExtra("productname", listData.get(position).get("productname"));
		intent.putExtra("customersno", listData.get(position).get("customersno"));
		startActivity(intent);
	}

	/**
	 * An inner class, so getCount and getView read the activity's current listData; it is only
	 * created after listData has been filled, so getCount never sees null.
	 */
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater inflater = null;
		
		public ListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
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
			ViewHolder viewHolder;
			if(convertView==null)
			{
				// Rows are inflated once and then reused; the ViewHolder tag caches the two
				// TextViews so recycled rows skip the findViewById lookups.
				convertView = inflater.inflate(R.layout.center_doctor_customer_item_medical_item, null);
				viewHolder = new ViewHolder();
				viewHolder.datetime = (TextView)convertView.findViewById(R.id.datetime);
				viewHolder.project = (TextView)convertView.findViewById(R.id.project);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Each row shows the record's createdt and productname strings exactly as received.
			viewHolder.datetime.setText(listData.get(position).get("createdt"));
			viewHolder.project.setText(listData.get(position).get("productname"));
			return convertView;
		}
		
		class ViewHolder{
			TextView datetime,project;
		}

	}
	
	private void getData()
	{
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("customersno",_customerSno);
			// The handler's callbacks come back on the thread that made the request, here the UI
			// thread, so onSuccess can update listView directly.
			client.post("https://api.clinic.example/doctor.getbeautifylist.go", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The body is decoded with the platform default charset.
					String data = new String(responseBody);
					try {
						JSONObject jsonReturn = new JSONObject(data);
						// Any ErrorCode other than the empty string is only logged; the list on
						// screen is left as it was.
						if (!("".equals(jsonReturn.getString("ErrorCode"))))
						{
							Log.e("Error",jsonReturn.getString("ErrorCode")+","+jsonReturn.getString("ErrorMessage"));
						}
						else
						{
							JSONObject jsonContent = jsonReturn.getJSONObject("Content");
							// A state of "0" shows the server's msg as a long toast instead of a
							// list; any other state is treated as data.
							if("0".equals(jsonContent.getString("state")))
							{
								Utils.longToast(DoctorBeautify.this, jsonContent.getString("msg"));
							}
							else
							{
								JSONArray array = jsonContent.getJSONArray("data");
								// A fresh list replaces any earlier one. getString throws when a
								// record lacks one of the keys, and the catch below then drops the
								// rest of the reply. For example, with five records where the
								// third has no phoneno, listData keeps two maps and no adapter is
								// set.
								listData = new ArrayList();
								for(int i=0;i<array.length();i++)
								{
									JSONObject object = array.getJSONObject(i);
									Map<String, String> map = new HashMap();
									map.put("beautifysno", object.getString("beautifysno"));
									map.put("beautifyid", object.getString("beautifyid"));
									map.put("orderno", object.getString("orderno"));
									map.put("totalamoumt", object.getString("totalamoumt"));
									map.put("customersno", object.getString("customersno"));
									map.put("status", object.getString("status"));
									map.put("typeno", object.getString("typeno"));
									map.put("paysno", object.getString("paysno"));
									map.put("beautifyremark", object.getString("beautifyremark"));
									map.put("beautitydetailsno", object.getString("beautitydetailsno"));
									map.put("beautifydetailid", object.getString("beautifydetailid"));
									map.put("productsno", object.getString("productsno"));
									map.put("buycount", object.getString("buycount"));
									map.put("productname", object.getString("productname"));
									map.put("buyprice", object.getString("buyprice"));
									map.put("amoumt", object.getString("amoumt"));
									map.put("producttype", object.getString("producttype"));
									map.put("beautifydetailremark", object.getString("beautifydetailremark"));
									map.put("isevaluate", object.getString("isevaluate"));
									map.put("evaluatedt", object.getString("evaluatedt"));
									map.put("evaluatelevel", object.getString("evaluatelevel"));
									map.put("evaluatecontents", object.getString("evaluatecontents"));
									map.put("evaluatereturncontents", object.getString("evaluatereturncontents"));
									map.put("truename", object.getString("truename"));
									map.put("phoneno", object.getString("phoneno"));
									map.put("nowstate", object.getString("nowstate"));
									map.put("createdt", object.getString("createdt"));
									listData.add(map);
								}
								// The adapter is rebuilt after each successful load rather than
								// notified of changes.
								listAdapter = new ListAdapter(getBaseContext());
								listView.setAdapter(listAdapter);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
