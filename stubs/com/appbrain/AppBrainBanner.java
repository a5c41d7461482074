// Stand-in for the AppBrain banner view: a plain, empty view that loads and shows no ad.
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AppBrainBanner extends View {

	public AppBrainBanner(Context context) {
		super(context);
	}
}
