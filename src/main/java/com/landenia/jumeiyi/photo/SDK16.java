/*
 * Wraps View.postOnAnimation, which needs API 16, behind a TargetApi annotation.
 */
package com.landenia.jumeiyi.photo;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}
}
