/*
 * Shows success-case maps, one row of doctor_detail_succ_list_item per map, each with a title, a
 * remark and two pictures side by side. Child views are cached in a view holder in the row's tag.
 * Both pictures load asynchronously through the shared ImageLoader with the app-wide options.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 成功案例：标题 Title、说明 Remark、术前 PicSrc 与术后 PicSrc2
 */
public class DoctorDetailSuccListAdapter extends BaseAdapter
{
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public DoctorDetailSuccListAdapter(Context context, List<Map<String, String>> list)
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
			convertView = inflater.inflate(R.layout.doctor_detail_succ_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			// The remark goes into the view with id content.
			holder.remark = (TextView) convertView.findViewById(R.id.content);
			holder.before = (ImageView) convertView.findViewById(R.id.image1);
			holder.after = (ImageView) convertView.findViewById(R.id.image2);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		holder.title.setText(item.get("Title"));
		holder.remark.setText(item.get("Remark"));
		// The before picture comes from PicSrc and goes into image1; the after picture comes from
		// PicSrc2 and goes into image2.
		ImageLoader.getInstance().displayImage(item.get("PicSrc"), holder.before, GlobalApplication.options);
		// Both images are requested again on every bind, so a recycled row does not keep the
		// pictures of its previous position.
		ImageLoader.getInstance().displayImage(item.get("PicSrc2"), holder.after, GlobalApplication.options);
		return convertView;
	}

	class ViewHolder
	{
		TextView title;
		TextView remark;
		ImageView before;
		ImageView after;
	}
}
