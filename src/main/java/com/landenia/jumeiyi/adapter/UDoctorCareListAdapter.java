/*
 * Shows the doctor's booked customer maps, one row of udoctor_care_list_item per map, with the
 * customer's name, phone, project, booking time and care status. Child views are cached in a view
 * holder stored in each row's tag.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landenia.jumeiyi.R;

import java.util.List;
import java.util.Map;

/** The doctor's booked customers to care for: customer, phone, project, booked time and whether cared for. */
public class UDoctorCareListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;
	private Context context;

	public UDoctorCareListAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every position, so row data is
		// reachable only through the list passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the row root's layout params are not applied.
			convertView = inflater.inflate(R.layout.udoctor_care_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.project = (TextView) convertView.findViewById(R.id.project);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = list.get(position);
		holder.name.setText(item.get("CusName"));
		holder.phone.setText(item.get("CusPhone"));
		holder.project.setText(item.get("ProductName"));
		holder.date.setText(item.get("BookDt"));
		// Only the exact string "1" shows as cared for; any other value, or a missing key, shows
		// as not cared for.
		holder.state.setText("1".equals(item.get("IsCare")) ? "已关怀" : "未关怀");
		return convertView;
	}

	class ViewHolder {
		TextView name;// 客户姓名
		TextView phone;// 电话
		TextView project;// 项目
		TextView date;// 预约时间
		TextView state;// 是否已关怀
	}
}
