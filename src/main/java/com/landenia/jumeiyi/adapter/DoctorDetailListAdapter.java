/*
 * Shows one doctor's project maps, one row of doctor_detail_list_item per map, with child views
 * cached in a view holder stored in each row's tag. Text fields are filled first and the picture
 * is requested last through the shared ImageLoader, which loads it asynchronously. The positions
 * in the adapter match the indexes in the list.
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
 * 医生的项目：图片 BeautifyProPic、名称 BeautifyProName、分类 ProTypeName、价格 SellPrice、服务人数 ServiceCount
 */
public class DoctorDetailListAdapter extends BaseAdapter
{
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public DoctorDetailListAdapter(Context context, List<Map<String, String>> list)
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
			convertView = inflater.inflate(R.layout.doctor_detail_list_item, parent, false);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			// The project category goes into the view with id project, and the service count into
			// the view with id order_num.
			holder.type = (TextView) convertView.findViewById(R.id.project);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.count = (TextView) convertView.findViewById(R.id.order_num);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		holder.name.setText(item.get("BeautifyProName"));
		holder.type.setText(item.get("ProTypeName"));
		// The price is shown exactly as sent, with no currency sign added here.
		holder.price.setText(item.get("SellPrice"));
		holder.count.setText(item.get("ServiceCount"));
		// Each bind requests the picture for this row's ImageView, so a recycled row shows the
		// image for its new position.
		ImageLoader.getInstance().displayImage(item.get("BeautifyProPic"), holder.pic, GlobalApplication.options);
		return convertView;
	}

	class ViewHolder
	{
		ImageView pic;
		TextView name;
		TextView type;
		TextView price;
		TextView count;
	}
}
