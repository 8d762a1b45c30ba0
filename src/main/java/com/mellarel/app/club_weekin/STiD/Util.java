/*
 * Static helpers: a short toast, a hex-to-decimal conversion of any length done one digit at a
 * time, and the success path after authentication. In that path generateNotification posts a
 * notification and then calls acquireCpuAndWakeupScreen, which takes a timed wake lock only if
 * checkCPUlockPermission finds WAKE_LOCK granted.
 */
package com.mellarel.app.club_weekin.STiD;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import com.mellarel.app.club_weekin.R;

import java.util.ArrayList;
import java.util.List;

public class Util {

    static void makeToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the decimal value as digits, least significant first; each hex digit multiplies every
     * stored digit by 16 plus the carry, and leftover carry adds new digits. For "FF": after the
     * first F the list is [5,1]; then 5*16+15=95 gives 5 carry 9, 1*16+9=25 gives 5 carry 2, and 2
     * is appended, so [5,5,2] reverses to "255". Input of only zeros, or empty input, leaves the
     * list empty and returns an empty string; a character that isn't a hex digit makes parseInt
     * throw.
     */
    static String HexToDec(String HexValue) {
        List<Integer> dec = new ArrayList<>();
        int carry, t;
        for (int i = 0; i < HexValue.length(); i++) {
            carry = Integer.parseInt("" + HexValue.charAt(i), 16);
            for (int j = 0; j < dec.size(); j++) {
                t = dec.get(j) * 16 + carry;
                dec.set(j, t % 10);
                carry = t / 10;
            }
            while (carry > 0) {
                dec.add(carry % 10);
                carry /= 10;
            }
        }
        // Copied out and reversed so the most significant digit comes first.
        int[] inum = new int[dec.size()];
        for (int i = 0; i < dec.size(); i++)
            inum[i] = dec.get(i);

        return intArrayToDecString(reverseArray(inum));
    }

    /**
     * Each entry is a single digit from 0 to 9, so each adds exactly one character.
     */
    private static String intArrayToDecString(int[] a) {
        String str = "";
        for (int i = 0; i < a.length; i++)
            str += a[i];

        return str;
    }

    /**
     * Reverses in place and returns the same array, swapping each index in the first half with its
     * mirror; with an odd length the middle stays put.
     */
    private static int[] reverseArray(int array[]) {
        int temp;
        for (int i = 0; i < array.length / 2; i++) {
            temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }

        return array;
    }

    static void generateNotification(Context context, String vCardName, STiDBridge mkBridge) {
        // A fixed id makes each new notification replace the previous one instead of adding
        // another.
        int notificationId = 1;
        String channelId = "1";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a channel is needed; creating channel "1" again on each call leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Notify";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.notification_icon_material_design)
                    .setContentText(context.getResources().getString(R.string.notification_body) + ": " + vCardName)
                    .setColor(0x1E62AB)
                    .setChannelId(channelId)
                    .build();
            mNotificationManager.notify(notificationId, notification);
        } else {
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon_material_design)
                    .setContentText(context.getResources().getString(R.string.notification_body) + ": " + vCardName)
                    .setColor(0x1E62AB)
                    .build();
            mNotificationManager.notify(notificationId, notification);
        }

        // Runs after either branch has posted, so the screen wakes only once the notification is
        // shown.
        acquireCpuAndWakeupScreen(context, mkBridge);
    }

    private static void acquireCpuAndWakeupScreen(Context context, STiDBridge mkBridge) {
        if (!checkCPUlockPermission(context, mkBridge)) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps it
        // lit a little after release.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.ixtarex:wakeLock");

        // The 10000 ms timeout releases the lock by itself, so no release call is needed.
        wl.acquire(10000);
    }

    private static boolean checkCPUlockPermission(Context context, STiDBridge mkBridge) {
        // A denial makes acquireCpuAndWakeupScreen return before any wake lock is created.
        int granted = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK");

        return granted == PackageManager.PERMISSION_GRANTED;
    }
}
