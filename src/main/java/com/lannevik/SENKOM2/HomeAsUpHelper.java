package com.lannevik.SENKOM2;

import android.app.Activity;

public final class HomeAsUpHelper {
	private boolean useHomeAsUp;
	private boolean checked;
	
	public final boolean shouldUseHomeAsUp(Activity activity, String prefKeyScreenOrientation) {
		if (!checked) {
			String message = "shouldUseHomeAsUp called from " + activity;
			// True unless the argument is "none", or whenever the activity names a parent.
			useHomeAsUp = !"none".equals(prefKeyScreenOrientation) || ActivityUtils.getParentActivityName(activity) != null;
			// Computed once; later calls ignore their arguments.
			checked = true;
		}
		return useHomeAsUp;
	}
}
