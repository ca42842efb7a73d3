/*
 * Holds static values shared between screens: a number set to 1 and a list of activities.
 */
package com.landenia.jumeiyi.picture;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PiturePublicWay {
	public static int num = 1;
	public static List<Activity> activityList = new ArrayList<Activity>();
}
