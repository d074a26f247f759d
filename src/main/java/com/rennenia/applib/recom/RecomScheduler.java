// Stand-in for the cross-promotion (recommended apps) scheduler, whose service is not part of
// this build: there is nothing to schedule.
package com.rennenia.applib.recom;

import android.content.Context;

public class RecomScheduler {

	public RecomScheduler(Context context) {
	}

	public void start() {
	}
}
