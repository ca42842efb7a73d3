/*
 * Shows category maps, one row of project_list_item per map, with the picture, the name and the
 * description. ProjectList1Adapter reuses it unchanged. Child views are cached in a view holder in
 * the row's tag, and the picture loads asynchronously through the shared ImageLoader.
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
 * 项目分类列表：图片 PicSrc、名称 EnumName、说明 Description
 */
public class ProjectListViewAdapter extends BaseAdapter
{
	/**
	 * Private, so a subclass can change neither the data nor how it is bound; it can only pass its
	 * list in through the constructor.
	 */
	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public ProjectListViewAdapter(Context context, List<Map<String, String>> list)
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
			convertView = inflater.inflate(R.layout.project_list_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position).get("EnumName"));
		// A map without Description, as sub-category maps have, leaves the content view showing
		// empty text.
		holder.description.setText(list.get(position).get("Description"));
		ImageLoader.getInstance().displayImage(list.get(position).get("PicSrc"), holder.image, GlobalApplication.options);
		return convertView;
	}

	class ViewHolder
	{
		ImageView image;
		TextView name;
		TextView description;
	}
}
