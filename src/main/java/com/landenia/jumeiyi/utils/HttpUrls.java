/*
 * Holds the cache folder, update file address and web service address parts that the rest of the
 * app uses for network and local requests.
 */
package com.landenia.jumeiyi.utils;

/**
 * 定义网络数据请求时的URL等相关
 * */

public class HttpUrls
{
	public static final boolean IS_DEBUG = false;
	
	public static final String SD_CARD_FolderName = "jumi_cache";
	public static final String SD_CARD_URL = "file:///mnt/sdcard/"+ SD_CARD_FolderName + "/www/";
	
	public static final String UPDATE_FILES_URL = "http://file.clinic-portal.example/appfile/AppAndroid/version_android.json";
	
	/**
	 * HttpUtils joins SERVER_URL_FOOT to its own host and does not use this head.
	 */
	public static final String SERVER_URL_HEAD = "http://cs.clinic-portal.example/";		//定义WebService服务请求的头部URL
	public static final String SERVER_SPACE_NAME = "Doc";						//定义WebService服务请求的命名空间名
	public static final String SERVER_URL_FOOT = "WebService/DocService.asmx";	//定义WebService服务请求的尾部URL
	
	public static final String HOME_ITEM_CLICK_URL = "http://cs.clinic-portal.example/Front/TextPage/MrTextPage.aspx?productSno=";		//专享商品点击跳转URL
	public static final String MORE_SPECIAL_GETNOW = "http://cs.clinic-portal.example/Front/TextPage/QiangGou.aspx?sno=";	//更多秒杀，按钮"立马抢购"跳转URL
}
