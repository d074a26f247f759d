package com.rennenia.thermometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.thermometer.service.NotificationService;

public class BootCompletedListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// refresh the widgets after the device has restarted
		Intent i = new Intent(context, ThermometerAppWidgetProvider.class);
		// The action string is matched nowhere in the provider; any broadcast to it makes
		// onReceive rebuild every widget.
		i.setAction("com.rennenia.thermometer.WEATHER_UPDATED");
		context.sendBroadcast(i);
		
		// now run Notification Service
		NotificationService.updateService(context);		
	}

}
