/*
 * Each alarm starts TaptapService under a wakeful broadcast if it is not running and Bluetooth is
 * on, then arms the next alarm.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public final class ReceiverTaptapService extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!TaptapService.isRunning() && Hardware.isBluetoothOn()){
			startWakefulService(context, new Intent(context, TaptapService.class));
		}
		// Re-arming on every alarm, even when nothing is started, keeps the five-minute chain
		// alive.
		new TaptapServiceAlarmManager(context).register();
	}

}
