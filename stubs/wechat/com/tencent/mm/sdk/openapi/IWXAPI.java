/*
 * Stand-in for the WeChat share SDK (not served by any registry reached here): asks the PackageManager whether the
 * WeChat app is installed, and hands a share request to that app by an Intent (ACTION_SEND with the web page's URL,
 * title, description, thumbnail and scene).
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class IWXAPI
{
	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private final Context context;
	private String appId;

	IWXAPI(Context context, String appId)
	{
		this.context = context;
		this.appId = appId;
	}

	public boolean registerApp(String appId)
	{
		this.appId = appId;
		return true;
	}

	public boolean isWXAppInstalled()
	{
		try
		{
			context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public boolean sendReq(SendMessageToWX.Req req)
	{
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, req.message.mediaObject.webpageUrl)
				.putExtra(Intent.EXTRA_SUBJECT, req.message.title)
				.putExtra("description", req.message.description).putExtra("thumbData", req.message.thumbData)
				.putExtra("scene", req.scene).putExtra("transaction", req.transaction).putExtra("appId", appId);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
