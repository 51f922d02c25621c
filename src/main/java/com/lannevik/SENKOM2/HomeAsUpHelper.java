/*
 * Decides once whether to use home-as-up: true unless homeIcon is "none" and the activity has no
 * parent name, and later calls reuse that answer.
 */
package com.lannevik.SENKOM2;

import android.app.Activity;

public final class HomeAsUpHelper {
	private boolean useHomeAsUp;
	private boolean checked;
	
	public final boolean shouldUseHomeAsUp(Activity activity, String homeIcon) {
		if (!checked) {
			useHomeAsUp = !"none".equals(homeIcon) || ActivityUtils.getParentActivityName(activity) != null;
			checked = true;
		}
		return useHomeAsUp;
	}
}
