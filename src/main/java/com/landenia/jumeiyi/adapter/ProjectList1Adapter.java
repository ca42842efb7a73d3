/*
 * Adds nothing to ProjectListViewAdapter, so sub-category rows use its project_list_item layout
 * and bind the same keys.
 */
package com.landenia.jumeiyi.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 子分类列表：与分类列表同样显示 PicSrc 和 EnumName（子分类没有 Description）
 */
public class ProjectList1Adapter extends ProjectListViewAdapter
{
	public ProjectList1Adapter(Context context, List<Map<String, String>> list)
	{
		super(context, list);
	}
}
