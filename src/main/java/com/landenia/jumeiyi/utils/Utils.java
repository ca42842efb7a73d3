/*
 * Thin wrappers over Toast and Log that turn a null text into the string "null" before passing it
 * on.
 */
package com.landenia.jumeiyi.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Utils
{
	public static void shortToast(Context context, String text)
	{
		Toast.makeText(context, String.valueOf(text), Toast.LENGTH_SHORT).show();
	}

	public static void longToast(Context context, String text)
	{
		Toast.makeText(context, String.valueOf(text), Toast.LENGTH_LONG).show();
	}

	public static void printLog(String tag, String text)
	{
		Log.i(tag, String.valueOf(text));
	}
}
