/*
 * Shows project maps by their ProName, in the platform single-line list item. Rows are recycled
 * through a view holder stored in each row's tag, and positions match list indexes for both
 * getItem and getItemId.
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
 * 项目列表：显示每个项目的 ProName
 */
public class ProjectList2Adapter extends BaseAdapter
{
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public ProjectList2Adapter(Context context, List<Map<String, String>> list)
	{
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the whole project map, so a click handler can read any of its keys.
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			// Inflated against parent without attaching, so the item layout's params apply.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position).get("ProName"));
		return convertView;
	}

	class ViewHolder
	{
		TextView name;
	}
}
