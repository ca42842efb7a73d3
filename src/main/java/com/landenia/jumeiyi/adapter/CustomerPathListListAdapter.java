/*
 * Shows comment maps in the platform two-line list item, with the commenter in text1 and the
 * comment in text2. Rows are recycled through a view holder kept in each row's tag.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 美丽日志的评论：评论人（TrueName）和内容（Contents）
 */
public class CustomerPathListListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;

	public CustomerPathListListAdapter(Context context, List<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every position, so the row data can
		// only be read from the list passed to the constructor.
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
			// Inflated with no parent, so the root's layout params from the item layout are not
			// applied.
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(android.R.id.text1);
			holder.contents = (TextView) convertView.findViewById(android.R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing key gives null, and the text view then shows empty text.
		holder.name.setText(list.get(position).get("TrueName"));
		holder.contents.setText(list.get(position).get("Contents"));
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView contents;
	}
}
