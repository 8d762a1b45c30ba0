/*
 * Schedules one exact RTC_WAKEUP alarm five minutes ahead that broadcasts to
 * ReceiverTaptapService, whose handler calls register again, forming a repeating chain. The same
 * explicit intent, action and request code 0 produce an equal PendingIntent each time, so a new
 * registration replaces the pending alarm instead of adding another.
 */
package com.evrivo.developmentkit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * AlarmManager 
 *
 */
final class TaptapServiceAlarmManager {
	
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private final static int TIME_INTERVAL = 5 * 60 * 1000; // mili-seconds
	private Context ctx;

	TaptapServiceAlarmManager(final Context ctx) {
		this.ctx = ctx;
	}

	void register(){
		// Explicit, so the broadcast reaches the receiver that the manifest declares.
		final Intent intent = new Intent(ctx, ReceiverTaptapService.class);
		intent.setAction(getIntentAction_name());
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 
				0, intent, 0); 
		final AlarmManager alarmManager = (AlarmManager) ctx
		.getSystemService(Context.ALARM_SERVICE);
		
		final Date d = new Date();
		final long current = d.getTime();
		if(alarmManager != null){
			// setExactAndAllowWhileIdle lets the alarm fire during device idle; if the system
			// service is unavailable, no alarm is set.
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP
				, current + TIME_INTERVAL , pendingIntent);
		}
	}
	
	
	
	/**
	 * Builds the action string at run time by using each of the 24 computed dictonary entries as
	 * an index into Util.getAlphabetArray(). Entries from 24 to 99 are never written or read.
	 */
	private static String getIntentAction_name(){
		final char[] alphabets = Util.getAlphabetArray();
		final int[] dictonary = new int[100];
		dictonary[0]=Util.getValueForColor(42)*4+2;
		dictonary[1]=Util.getValueForColor(140)*7+2;
		dictonary[2]=Util.getValueForColor(109)*11-1;
		dictonary[3]=Util.getValueForColor(87)*12-1;
		dictonary[4]=Util.getValueForColor(94)*8+2;
		dictonary[5]=Util.getValueForColor(100)*7;
		dictonary[6]=Util.getValueForColor(140)*7+2;
		dictonary[7]=Util.getValueForColor(16)*4+1;
		dictonary[8]=Util.getValueForColor(140)*7+2;
		dictonary[9]=Util.getValueForColor(102)*11;
		dictonary[10]=Util.getValueForColor(24)*11 +1;
		dictonary[11]=Util.getValueForColor(99)*6+2;
		dictonary[12]=Util.getValueForColor(109)*11-1;
		dictonary[13]=Util.getValueForColor(24)*11 +1;
		dictonary[14]=Util.getValueForColor(134)*2;
		dictonary[15]=Util.getValueForColor(26)*8-1;
		dictonary[16]=Util.getValueForColor(16)*4+1;
		dictonary[17]=Util.getValueForColor(140)*7+2;
		dictonary[18]=Util.getValueForColor(72)*10+2;
		dictonary[19]=Util.getValueForColor(48)*12-2;
		dictonary[20]=Util.getValueForColor(94)*8+2;
		dictonary[21]=Util.getValueForColor(109)*11-1;
		dictonary[22]=Util.getValueForColor(140)*7+2;
		dictonary[23]=Util.getValueForColor(100)*7+1;
		final StringBuilder builder = new StringBuilder(100);
		// The bound 24 must match the number of entries filled above.
		for(int i=0;i<24;++i){
			builder.append(alphabets[dictonary[i]]);
		}
		
		return builder.toString();
	}

}
