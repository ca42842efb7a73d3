/*
 * Stand-in for the WeChat share SDK (not served by any registry reached here): a share request; scene 0 is a
 * friend, 1 the moments.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX
{
	public static class Req
	{
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
