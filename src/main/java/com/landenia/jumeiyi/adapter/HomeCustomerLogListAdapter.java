/*
 * Builds each customer beautify-log row from two sources: the list maps supply the text fields and
 * ids, and the raw JSON string supplies the pictures and discussions. getView reparses that string
 * on every call and takes the element of "customerBeautifyLogData" at the same position. From that
 * element it builds a picture list for an inner grid and a discussion list for an inner list view.
 * Clicking a picture opens CustomerLogBigImage; the want area opens ProjectWebView2 with the row's
 * doctor, hospital and product extras; the discuss area opens CustonerLogDiscuss with the row's
 * Sno. Because position indexes both sources, the list and the JSON array have to hold rows in the
 * same order.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.ProjectWebView2;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.home.CustomerLogBigImage;
import com.landenia.jumeiyi.home.CustonerLogDiscuss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCustomerLogListAdapter extends BaseAdapter {

	private List<Map<String, String>> listData;
	private List<Map<String, String>> gridData;
	/**
	 * gridData and chatData are replaced with fresh lists on every getView call, so they only
	 * describe the row drawn last.
	 */
	private List<Map<String, String>> chatData;
	private LayoutInflater inflater = null;
	private Context context;
	private JSONObject project1;
	private String stringResult;
	private JSONArray listArray1;
	private JSONArray listArray2;
	private JSONArray listArray3;
	private Intent intent;
	private String sno;
	private String project;
	private String expert;
	private String doctorSno;
	private String hospital;
	/**
	 * sno through proSno are overwritten with each drawn row's values, while the click handlers
	 * read listData again instead.
	 */
	private String proSno;

	public HomeCustomerLogListAdapter(Context context,
			List<Map<String, String>> list, String stringResult) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listData = list;
		this.stringResult = stringResult;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_customer_log_list_item, null);
			holder = new ViewHolder();
			holder.clickcount = (TextView) convertView.findViewById(R.id.home_item_clickcount);
			holder.contents = (TextView) convertView.findViewById(R.id.home_item_contents);
			holder.discusscount = (TextView) convertView.findViewById(R.id.home_item_discusscount);
			holder.doctorname = (TextView) convertView.findViewById(R.id.home_item_doctorname);
			holder.hospitalname = (TextView) convertView.findViewById(R.id.home_item_hospitalname);
			holder.proname = (TextView) convertView.findViewById(R.id.home_item_proname);
			holder.date = (TextView) convertView.findViewById(R.id.home_item_date);
			holder.gridView = (GridView) convertView.findViewById(R.id.home_gridView);
			holder.listView = (ListView) convertView.findViewById(R.id.customer_list_item_list);
			holder.want = (LinearLayout) convertView.findViewById(R.id.want);
			holder.want = (LinearLayout) convertView.findViewById(R.id.want);
			holder.discuss = (LinearLayout) convertView.findViewById(R.id.discuss);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		gridData = new ArrayList<Map<String,String>>();
		chatData = new ArrayList<Map<String,String>>();
		try {
			// Parsing runs on every row draw, so scrolling reparses the whole response each time a
			// row is shown.
			JSONObject jsonObject = new JSONObject(stringResult);
			Log.e(">GetAllCustomerBeautifyLogData<<<<<<<<<<<<<", stringResult);
			listArray1 = jsonObject.getJSONArray("customerBeautifyLogData");
			// Throws JSONException when position is past the end of the JSON array. The catch
			// below then leaves gridData and chatData empty for that row.
			project1 = listArray1.getJSONObject(position);
			Map<String, String> map1 = new HashMap<String, String>();
			// The log's own PicSrc becomes grid entry 0, so a log with two LogPicData pictures
			// yields three grid cells.
			map1.put("PicSrc", project1.getString("PicSrc"));
			gridData.add(map1);
			listArray2 = project1.getJSONArray("LogPicData");
			for (int j = 0; j < listArray2.length(); j++) {
				JSONObject project2 = listArray2.getJSONObject(j);
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("CusSno", project2.getString("CusSno"));
				map2.put("OwnerSno", project2.getString("OwnerSno"));
				map2.put("PicDesc", project2.getString("PicDesc"));
				map2.put("PicSrc", project2.getString("PicSrc"));
				map2.put("SeqNo", project2.getString("SeqNo"));
				map2.put("TypeNo", project2.getString("TypeNo"));
				gridData.add(map2);
				Log.e(">griDataSize>>>>>>>", "" + listData.size());
				Log.e(">griData>>>>>>>", project2.getString("PicSrc"));
			}
			listArray3 = project1.getJSONArray("LogDiscussData");
			for (int k = 0; k < listArray3.length(); k++) {
				JSONObject project3 = listArray3.getJSONObject(k);
				Map<String, String> map3 = new HashMap<String, String>();
				map3.put("Contents", project3.getString("Contents"));
				map3.put("TrueName", project3.getString("TrueName"));
				chatData.add(map3);
				Log.e(">>>>>chatData", project3.getString("TrueName"));
			}
		} catch (JSONException e) {
			// A missing key stops parsing at that point. Entries added before the failure stay in
			// the lists, and the row is still drawn with them.
			e.printStackTrace();
		}
		
		holder.clickcount.setText(listData.get(position).get("ClickCount"));
		holder.contents.setText(listData.get(position).get("Contents"));
		holder.discusscount.setText(listData.get(position).get("DiscussCount"));
		holder.doctorname.setText(listData.get(position).get("DoctorName"));
		holder.hospitalname.setText(listData.get(position).get("HospitalName"));
		holder.proname.setText(listData.get(position).get("ProName"));
		holder.date.setText(listData.get(position).get("CreateDt"));
		sno = listData.get(position).get("Sno");
		doctorSno = listData.get(position).get("DoctorSno");
		project = listData.get(position).get("ProName");
		expert = listData.get(position).get("DoctorName");
		hospital = listData.get(position).get("HospitalName");
		proSno = listData.get(position).get("ProductSno");
		
		ImageGridAdapter gridAdapter = new ImageGridAdapter(context,gridData);
        holder.gridView.setAdapter(gridAdapter);
        CustomerPathListListAdapter listAdapter = new CustomerPathListListAdapter(context, chatData);
		holder.listView.setAdapter(listAdapter);
		// 每一行保留自己的图片列表
		final List<Map<String, String>> rowGridData = gridData;
		try {
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int location, long id) {
					intent = new Intent(context,CustomerLogBigImage.class);
					// location indexes rowGridData directly: location 0 opens the log's main
					// picture, and later cells open the LogPicData pictures in order.
					intent.putExtra("PicSrc", rowGridData.get(location).get("PicSrc"));
					// NEW_TASK is required because the adapter may hold a non-Activity context,
					// and Android refuses to start an activity from such a context without this
					// flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
		}
		
		holder.want.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the row map at click time through the captured position, not through the
				// per-draw fields.
				Map<String, String> item = listData.get(position);
				intent = new Intent(context,ProjectWebView2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("DoctorSno", item.get("DoctorSno"));
				intent.putExtra("ProName", item.get("ProName"));
				intent.putExtra("DoctorName", item.get("DoctorName"));
				intent.putExtra("HospitalName", item.get("HospitalName"));
				intent.putExtra("HospitalSno", item.get("HospitalSno"));
				intent.putExtra("ProductSno", item.get("ProductSno"));
				// The page address is built by appending the row's ProductSno as the productSno
				// query value; a missing ProductSno appends the text "null".
				intent.putExtra("webViewUrl", "http://service.example/Front/TextPage/MrTextPage.aspx?productSno="+item.get("ProductSno"));
				context.startActivity(intent);
			}
		});
		
		holder.discuss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(context,CustonerLogDiscuss.class);
				// Passes only the log's Sno, so the discussion screen gets nothing else from this
				// row.
				intent.putExtra("Sno", listData.get(position).get("Sno"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		TextView clickcount;// 点击数
		TextView contents;// 描述
		TextView discusscount;// 讨论数
		TextView doctorname;// 医生
		TextView hospitalname;// 医院
		TextView proname;// 项目
		TextView date;// 时间
		GridView gridView;
		ListView listView;
		LinearLayout want;
		LinearLayout discuss;
	}
}
