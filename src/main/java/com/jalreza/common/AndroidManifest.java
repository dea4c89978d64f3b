/*
 * Reads the app's own declared activities from the package manager and checks that every given
 * class name appears among them.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AndroidManifest {
	public static ActivityInfo[] getActivities(Context context) {
		ActivityInfo[] result = null;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activities = packageInfo.activities;
			// An empty array is turned into null, so callers only have to test for null.
			result = (activities.length >= 1) ? activities : null;
		} catch (PackageManager.NameNotFoundException e) {
			result = null;
		}
		return result;
	}

	public static boolean hasActivities(Context context, String ...activityClassNames) {
		boolean result = false;
		ActivityInfo[] activities = AndroidManifest.getActivities(context);
		int count = 0;

		if(activities != null){
			for(int i = 0; i< activityClassNames.length; i++) {
				for(int j =0; j< activities.length; j++) {
					String activityName = activities[j].name;
					if ((activityClassNames[i]).equals(activityName)) {
						count++;
					}
				}
			}	
			
			// Counts every matching name pair, so the check passes only when the count equals the
			// number of names: names {A,B} against declared {A,C} give 1 ≠ 2, so the result is
			// false; with no names passed, 0 == 0 is true whenever any activity is declared.
			result = count == activityClassNames.length;
		}

		return result;
	}
}
