/*
 * Shows care-message maps, one row of doctor_make_care_list_item per map, with the message text,
 * the time it was sent and the reminder's date range. Child views are cached in a view holder
 * stored in each row's tag.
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

/** The care messages the doctor sent a customer: text, time sent and the reminder's dates. */
public class DoctorMakeCareListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;
	private Context context;

	public DoctorMakeCareListAdapter(Context context, List<Map<String, String>> list) {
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
		// reachable only through the list given to the constructor.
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
			// Inflated with no parent, so the item root's layout params are not applied.
			convertView = inflater.inflate(R.layout.doctor_make_care_list_item, null);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.notice = (TextView) convertView.findViewById(R.id.notice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = list.get(position);
		holder.content.setText(item.get("TextInfo"));
		holder.date.setText(item.get("CreateDt"));
		// The reminder range is built from two keys: NoticeDt A and NoticeEndDt B show as "提醒时间：A
		// 至 B", and a missing key shows as "null".
		holder.notice.setText("提醒时间：" + item.get("NoticeDt") + " 至 " + item.get("NoticeEndDt"));
		return convertView;
	}

	class ViewHolder {
		TextView content;// 关怀内容
		TextView date;// 发送时间
		TextView notice;// 提醒时间
	}
}
