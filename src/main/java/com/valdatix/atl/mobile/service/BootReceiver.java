/*
 * Keeps a five-minute cycle going: each broadcast it receives schedules a wake-up alarm back to
 * itself 300 seconds later and then triggers BackgroundWorker once. The first broadcast starts the
 * chain, and each alarm that fires continues it.
 */
package com.valdatix.atl.mobile.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.valdatix.atl.mobile.util.Constants;

public class BootReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ATL", "Bootreceiver received");
		
		setAlarm(context, 300);
		
		Intent i = new Intent(context, BackgroundWorker.class);  
		context.sendBroadcast(i);
	}
	
	private void setAlarm(Context context, int sec){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			setAlarmM(context, sec);
		} else {
			setAlarmO(context, sec);
		}
	}
	
	@TargetApi(23)
	private void setAlarmM(Context context, int sec)
	{
		long at = System.currentTimeMillis() + (sec*1000);
		// The delay doubles as the request code, so every call builds the same PendingIntent, and
		// scheduling it again replaces the earlier alarm instead of adding a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, sec, new Intent(context, BootReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// setAndAllowWhileIdle lets the alarm fire while the device is idle in Doze on API 23 and
		// above.
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent);
	}
	
	private void setAlarmO(Context context, int sec)
	{
		long at = System.currentTimeMillis() + (sec*1000);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, sec, new Intent(context, BootReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, at, alarmIntent);
	}
}
