/*
 * Shows a list of coupon maps, one row of mine_cash_list_item per map. It uses the view-holder
 * pattern: a newly inflated row looks up its child views once and stores them in its tag, and a
 * recycled row reads them back, so binding does no view lookups. The picture loads asynchronously
 * through the shared ImageLoader with the app-wide display options.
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
 * 优惠券：图片 CouponPicUrl、名称 CouponName、金额 Amoumt、有效期 BeginDate 至 EndDate、状态 NowState（1 可使用）
 */
public class CustomerCashListAdapter extends BaseAdapter
{
	/**
	 * Held by reference rather than copied, so the caller's later changes to this list show up
	 * after the adapter is refreshed.
	 */
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public CustomerCashListAdapter(Context context, List<Map<String, String>> list)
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
			// Passing parent with attachToRoot false lets the row root keep the layout params from
			// the item layout without adding the row to the list itself.
			convertView = inflater.inflate(R.layout.mine_cash_list_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		ImageLoader.getInstance().displayImage(item.get("CouponPicUrl"), holder.image, GlobalApplication.options);
		holder.name.setText(item.get("CouponName"));
		// The amount is shown as sent, behind a yuan sign: an Amoumt of "50" shows as "￥50"; a
		// missing key shows "￥null".
		holder.price.setText("￥" + item.get("Amoumt"));
		holder.time.setText(item.get("BeginDate") + " 至 " + item.get("EndDate"));
		// Only the exact string "1" counts as usable; any other value, or no NowState at all,
		// shows as expired.
		holder.state.setText("1".equals(item.get("NowState")) ? "可使用" : "已失效");
		return convertView;
	}

	class ViewHolder
	{
		ImageView image;
		TextView name;
		TextView price;
		TextView time;
		TextView state;
	}
}
