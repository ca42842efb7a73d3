/*
 * Runs when the app process starts: it builds display options that cache images in memory and on
 * disk and sets up the shared ImageLoader with them as its defaults. The static fields are
 * app-wide values, and options stays null until this method runs.
 */
package com.landenia.jumeiyi.utils;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GlobalApplication extends Application
{
	public static String Sno;
	public static String Type;
	public static String city;
	public static String Doctor2Customer = "20150213142252612";	//医生发给客户
	public static String typeText = "20150213142908837";		//文字消息
	public static DisplayImageOptions options;

	@Override
	public void onCreate()
	{
		super.onCreate();
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}
}
