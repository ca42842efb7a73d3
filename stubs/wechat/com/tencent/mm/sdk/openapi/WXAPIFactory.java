/*
 * Stand-in for the WeChat share SDK (not served by any registry reached here): makes the share API object.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory
{
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
	{
		return new IWXAPI(context, appId);
	}
}
