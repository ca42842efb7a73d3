/*
 * Binds special-offer rows, each a map of strings, to more_special_list_item views: project, start
 * date, doctor, hospital, original and discounted price, and a picture loaded through ImageLoader.
 * The IsCanUse value picks the status text and the button background. Each row's button starts
 * MoreSpecialGetNow with that row's project, booking date, doctor, hospital, amount and Sno as
 * intent extras. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.more.MoreSpecialGetNow;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class MoreSpecialListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Held by reference: getCount and getView read it on every call, so rows follow the caller's
	 * list.
	 */
	private List<Map<String, String>> list;

	public MoreSpecialListAdapter(Context context,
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
	private String BeautifyProName;
	private String BookDt;
	private String DoctorName;
	private String HospitalName;
	private String ProBookAmoumt;
	private String Sno;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row and looks up its child views only when no recycled view is given;
		// otherwise the holder saved with setTag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.more_special_list_item, null);
			holder = new ViewHolder();
			holder.proName = (TextView) convertView
					.findViewById(R.id.more_spical_item_project);
			holder.bookDate = (TextView) convertView
					.findViewById(R.id.more_spical_item_date);
			holder.doctorName = (TextView) convertView
					.findViewById(R.id.more_spical_item_doctor);
			holder.hospitalName = (TextView) convertView
					.findViewById(R.id.more_spical_item_hospital);
			holder.state = (TextView) convertView
					.findViewById(R.id.more_spical_item_state);
			holder.price1 = (TextView) convertView
					.findViewById(R.id.more_spical_item_price1);
			holder.price2 = (TextView) convertView
					.findViewById(R.id.more_spical_item_price2);
			holder.proPic = (ImageView) convertView
					.findViewById(R.id.more_spical_item_image);
			holder.getTicket = (ImageView) convertView
					.findViewById(R.id.more_spical_item_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the exact string "0" marks the offer as ended, with the off button image. Any other
		// value, including a missing key, shows it as running, with the on image.
		if ("0".equals(list.get(position).get("IsCanUse"))) {
			holder.state.setText("活动已结束");
			holder.getTicket.setBackgroundResource(R.drawable.more_spical_get_off);
		} else {
			holder.state.setText("活动正在进行中");
			holder.getTicket.setBackgroundResource(R.drawable.more_spical_get_on);
		}
		// All text fields are set on every bind, so a recycled row keeps none of its previous
		// row's text.
		holder.proName.setText(list.get(position).get("BeautifyProName"));
		holder.bookDate.setText(list.get(position).get("BeginDate"));
		holder.doctorName.setText(list.get(position).get("DoctorName"));
		holder.hospitalName.setText(list.get(position).get("HospitalName"));
		holder.price1.setText(list.get(position).get("MarketPrice"));// 原价
		holder.price2.setText(list.get(position).get("Price"));// 优惠价
		BeautifyProName = list.get(position).get("BeautifyProName");
		BookDt = list.get(position).get("BookDt");
		DoctorName = list.get(position).get("DoctorName");
		HospitalName = list.get(position).get("HospitalName");
		ProBookAmoumt = list.get(position).get("ProBookAmoumt");
		Sno = list.get(position).get("Sno");
		// Loads the BeautifyProPic URL into the row picture with the app's shared display options.
		ImageLoader.getInstance().displayImage(
				list.get(position).get("BeautifyProPic"), holder.proPic,
				GlobalApplication.options);
		// the clicked row's own data, not the last bound row's
		final Map<String, String> item = list.get(position);
		// A new listener is set on every bind because rows are recycled. Without it a reused row
		// would keep the listener, and so the captured data, of the row it showed before.
		holder.getTicket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreSpecialGetNow.class);
				intent.putExtra("BeautifyProName", item.get("BeautifyProName"));
				intent.putExtra("BookDt", item.get("BookDt"));
				intent.putExtra("DoctorName", item.get("DoctorName"));
				intent.putExtra("HospitalName", item.get("HospitalName"));
				intent.putExtra("ProBookAmoumt", item.get("ProBookAmoumt"));
				intent.putExtra("ProBookAmoumt", item.get("ProBookAmoumt"));
				intent.putExtra("Sno", item.get("Sno"));// 活动编号

				// The adapter's context need not be an Activity, and starting an activity from a
				// context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Caches one inflated row's child views; one instance per row, kept in the row's tag.
	 */
	class ViewHolder {
		TextView proName;
		TextView bookDate;
		TextView doctorName;
		TextView hospitalName;
		TextView state;
		TextView price1;
		TextView price2;
		ImageView proPic;
		ImageView getTicket;
	}
}
