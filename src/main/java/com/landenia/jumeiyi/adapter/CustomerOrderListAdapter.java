/*
 * Shows a list of appointment maps, one row of mine_order_list_item per map, using the view-holder
 * pattern: child views are found once when a row is inflated and reused from its tag when the row
 * is recycled. Each bind overwrites every field of the row, so a recycled row never keeps text
 * from its previous position. The project picture loads asynchronously through the shared
 * ImageLoader.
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
 * 美丽预约单：项目图片 PicSrc、项目 ProductorName、医生 DoctorName 与医院 HospitalName、预约时间 BookDt、金额 Amoumt、状态 OrderState（1 已预约，2 已治疗，3 病历已上传）
 */
public class CustomerOrderListAdapter extends BaseAdapter
{
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public CustomerOrderListAdapter(Context context, List<Map<String, String>> list)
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
			// Inflated against parent without attaching, so the row keeps its layout params; the
			// list attaches the returned view itself.
			convertView = inflater.inflate(R.layout.mine_order_list_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.project = (TextView) convertView.findViewById(R.id.project);
			holder.doctor = (TextView) convertView.findViewById(R.id.doctor);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		ImageLoader.getInstance().displayImage(item.get("PicSrc"), holder.image, GlobalApplication.options);
		holder.project.setText(item.get("ProductorName"));
		// The doctor and hospital share one text view, separated by two spaces.
		holder.doctor.setText(item.get("DoctorName") + "  " + item.get("HospitalName"));
		holder.time.setText("预约时间：" + item.get("BookDt"));
		holder.price.setText("￥" + item.get("Amoumt"));
		// The state is checked as a chain: "1" shows booked, "2" shows treated, and every other
		// value, including "3" or a missing key, falls through to the last label.
		holder.state.setText("1".equals(item.get("OrderState")) ? "已预约" : "2".equals(item.get("OrderState")) ? "已治疗" : "病历已上传");
		return convertView;
	}

	class ViewHolder
	{
		ImageView image;
		TextView project;
		TextView doctor;
		TextView time;
		TextView price;
		TextView state;
	}
}
