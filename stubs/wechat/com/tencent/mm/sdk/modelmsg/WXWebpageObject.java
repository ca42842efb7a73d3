/*
 * Stand-in for the WeChat share SDK (not served by any registry reached here): a web page to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject
{
	public String webpageUrl;
}
