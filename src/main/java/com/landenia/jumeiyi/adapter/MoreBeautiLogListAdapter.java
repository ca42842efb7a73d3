/*
 * Binds a list of string maps, one per row, to rows inflated from home_item. Each row gets its
 * city, counts, content, doctor, hospital, project and customer names, and three images loaded by
 * URL through the shared ImageLoader with GlobalApplication.options. getView reuses recycled rows
 * through a ViewHolder stored as the view's tag, so the child views are looked up only when a row
 * is first inflated.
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

public class MoreBeautiLogListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Held by reference, not copied: getCount and getView read it on every call, so rows follow
	 * whatever the caller has put in it.
	 */
	private List<Map<String, String>> list;

	public MoreBeautiLogListAdapter(Context context,
			List<Map<String, String>> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
		ViewHolder holder;
		// A null convertView means no recycled row is on hand, so one is inflated and its child
		// views are found once; otherwise the holder saved with setTag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_item, null);
			holder = new ViewHolder();
			holder.cityname = (TextView) convertView
					.findViewById(R.id.home_item_cityname);
			holder.clickcount = (TextView) convertView
					.findViewById(R.id.home_item_clickcount);
			holder.contents = (TextView) convertView
					.findViewById(R.id.home_item_contents);
			holder.discusscount = (TextView) convertView
					.findViewById(R.id.home_item_discusscount);
			holder.doctorname = (TextView) convertView
					.findViewById(R.id.home_item_doctorname);
			holder.hospitalname = (TextView) convertView
					.findViewById(R.id.home_item_hospitalname);
			holder.proname = (TextView) convertView
					.findViewById(R.id.home_item_proname);
			holder.truename = (TextView) convertView
					.findViewById(R.id.home_item_truename);
			holder.userpic = (ImageView) convertView
					.findViewById(R.id.home_item_userpic);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.home_item_pic);
			holder.pic2 = (ImageView) convertView
					.findViewById(R.id.home_item_pic2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.cityname.setText(list.get(position).get("CityName"));
		// An empty CityName shows the placeholder 城市 instead. A missing key gives null, which
		// fails this equality check and goes to setText as is.
		if(!"".equals(list.get(position).get("CityName"))){
			holder.cityname.setText(list.get(position).get("CityName"));
		}else {
			holder.cityname.setText("城市");
		}
		// Each text field is set on every bind, so a recycled row shows none of the text of the
		// row it held before.
		holder.clickcount.setText(list.get(position).get("ClickCount"));
		holder.contents.setText(list.get(position).get("Contents"));
		holder.discusscount.setText(list.get(position).get("DiscussCount"));
		holder.doctorname.setText(list.get(position).get("DoctorName"));
		holder.hospitalname.setText(list.get(position).get("HospitalName"));
		holder.proname.setText(list.get(position).get("ProName"));
		holder.truename.setText(list.get(position).get("CustomerName"));
		ImageLoader.getInstance().displayImage(list.get(position).get("CusPicSrc"),
				holder.userpic, GlobalApplication.options);
		ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc2"),
				holder.pic, GlobalApplication.options);
		ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc"),
				holder.pic2, GlobalApplication.options);

		return convertView;
	}

	/**
	 * Caches one inflated row's child views so that binding a recycled row skips the lookups; one
	 * instance per row, kept in the row's tag.
	 */
	class ViewHolder {
		TextView cityname;
		TextView clickcount;
		TextView contents;
		TextView discusscount;
		TextView doctorname;
		TextView hospitalname;
		TextView proname;
		TextView truename;
		ImageView userpic;
		ImageView pic;
		ImageView pic2;
	}
}
