/*
 * Holds static values shared between screens: a number set to 6 and a list of activities.
 */
package com.landenia.jumeiyi.photo;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	public static int num = 6;
	public static List<Activity> activityList = new ArrayList<Activity>();
}
