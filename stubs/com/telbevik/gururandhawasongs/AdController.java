// Stand-in for the ad service, which is not part of this app: it shows no ads.
package com.telbevik.gururandhawasongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads. attach hides the
 * screen's ad area and refresh has nothing to reload.
 */
public class AdController {

	public static void attach(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
