/*
 * Shows review maps, one row of udoctor_review_list_item per map, with child views cached in a
 * view holder in the row's tag. Each bind fills the texts, shows the reply line only when a reply
 * exists, and sets a new click listener on the reply button. That listener starts the reply screen
 * from the stored context, passing the Sno of the row's map.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.udoctor.DoctorReviewReplay;

import java.util.List;
import java.util.Map;

/**
 * The doctor's reviews: customer, project, date, level, review and the doctor's reply; the reply button opens
 * DoctorReviewReplay for the review's order detail (extra "Sno").
 */
public class UDoctorReviewListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;
	private Context context;

	public UDoctorReviewListAdapter(Context context, List<Map<String, String>> list) {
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.udoctor_review_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.project = (TextView) convertView.findViewById(R.id.project);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.level = (TextView) convertView.findViewById(R.id.level);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);
			holder.reply = (Button) convertView.findViewById(R.id.reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = list.get(position);
		holder.name.setText(item.get("CusName"));
		holder.project.setText(item.get("ProductName"));
		holder.date.setText(item.get("EvaluateDt"));
		holder.level.setText("评分：" + item.get("EvaluateLevel"));
		holder.content.setText(item.get("EvaluateContents"));
		// The reply text is always filled but, on the next line, shown only when IsReturnEvaluate
		// is exactly "1"; otherwise GONE removes it from the layout, leaving no empty gap.
		holder.reply_content.setText("回复：" + item.get("EvaluateReturnContents"));
		holder.reply_content.setVisibility("1".equals(item.get("IsReturnEvaluate")) ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind and replaces the one from the row's previous
		// position, so a recycled button opens the review now in that row.
		holder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DoctorReviewReplay.class);
				intent.putExtra("Sno", list.get(position).get("Sno"));
				// FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a Context
				// that is not an Activity, and the adapter may be given any Context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView name;// 客户姓名
		TextView project;// 项目
		TextView date;// 评价时间
		TextView level;// 评分
		TextView content;// 评价内容
		TextView reply_content;// 医生回复
		Button reply;// 回复按钮
	}
}
