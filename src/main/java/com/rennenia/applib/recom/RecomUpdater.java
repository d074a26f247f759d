// Stand-in for the cross-promotion (recommended apps) update service, whose backend is not part
// of this build: it has nothing to update and stops itself at once.
package com.rennenia.applib.recom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RecomUpdater extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
