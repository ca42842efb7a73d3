/*
 * Fills a grid with pictures, one cell of image_grid_item per map and only the PicSrc key is read.
 * Cells are recycled through a view holder in each cell's tag, and every picture loads
 * asynchronously through the shared ImageLoader with the app-wide options.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 美丽日志的图片格子：每格一张图片（PicSrc）
 */
public class ImageGridAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater = null;

	public ImageGridAdapter(Context context, List<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every cell, so a cell's data is
		// reachable only through the list passed in.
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
			// Inflated with no parent, so the cell root's layout params from the item layout are
			// not applied.
			convertView = inflater.inflate(R.layout.image_grid_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A new request is made for every bind, so a recycled cell shows the picture for its new
		// position.
		ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc"), holder.image, GlobalApplication.options);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}
}
