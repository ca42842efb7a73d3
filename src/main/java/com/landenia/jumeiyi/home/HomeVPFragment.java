/*
 * One pager page built entirely in code: a centre-cropped ImageView is filled from the PicSrc
 * argument by the shared ImageLoader, and a tap opens HomeViewPagerDetail with DireUrl as its
 * "url" extra. Both steps read getArguments(), so the fragment must be created with a Bundle that
 * holds these keys.
 */
package com.landenia.jumeiyi.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 首页轮播图的一页：显示图片（参数PicSrc），点击打开它的网页（参数DireUrl）
 */
public class HomeVPFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setOnClickListener(this);
		ImageLoader.getInstance().displayImage(getArguments().getString("PicSrc"), image, GlobalApplication.options);
		return image;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), HomeViewPagerDetail.class);
		intent.putExtra("url", getArguments().getString("DireUrl"));
		startActivity(intent);
	}
}
