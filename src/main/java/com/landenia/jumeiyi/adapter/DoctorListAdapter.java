/*
 * Fills a list of doctors from maps of strings, one map per row, reusing row views through a
 * ViewHolder kept in each view's tag. Name, booking count, best info and hospital go straight into
 * text views, and the evaluation count becomes the rating bar value. The PicSrc image is loaded
 * asynchronously by the shared Universal Image Loader with the app-wide display options from
 * GlobalApplication.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class DoctorListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;
	private Context context;
	
	public DoctorListAdapter(Context context, List<Map<String, String>> list) {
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
		// getItem and getItemId carry no data: every row gives null and 0.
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
			convertView = inflater.inflate(R.layout.doctor_list_item, null);
			holder = new ViewHolder();
			holder.true_name = (TextView) convertView.findViewById(R.id.doctor_true_name);
			holder.book_count = (TextView) convertView.findViewById(R.id.doctor_book_count);
			holder.best_info = (TextView) convertView.findViewById(R.id.doctor_best_info);
			holder.evaluate_count = (RatingBar) convertView.findViewById(R.id.doctor_evaluate_count);
			holder.hospital_name = (TextView) convertView.findViewById(R.id.doctor_hospital_name);
			holder.doctor_pic = (ImageView) convertView.findViewById(R.id.doctor_doctor_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.true_name.setText(list.get(position).get("TrueName"));
		holder.book_count.setText(list.get(position).get("BookCount"));
		holder.best_info.setText(list.get(position).get("BestInfo"));
		// EvaluateCount must be a whole-number string; for example "4" sets four stars. A null,
		// empty or decimal value makes parseInt throw NumberFormatException while the row is being
		// drawn.
		holder.evaluate_count.setRating(Integer.parseInt(list.get(position).get("EvaluateCount")));
		holder.hospital_name.setText(list.get(position).get("HospitalName"));
		ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc"), holder.doctor_pic, GlobalApplication.options);
		
		return convertView;
	}


	class ViewHolder {
		TextView true_name;// 医生真实姓名
		TextView book_count;// 预约总数
		TextView best_info;// 最好成绩
		RatingBar evaluate_count;// 评分分数
		TextView hospital_name;// 医院名称
		ImageView doctor_pic;// 医生头像
	}
}
