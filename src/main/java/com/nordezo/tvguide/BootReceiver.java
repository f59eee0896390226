package com.nordezo.tvguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so every stored reminder is armed again when the device has
 * started.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast that reaches this receiver is ignored; only a finished boot arms the
        // reminders again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            UtilitiesHelper.setAllNotifications(context);
    }
}
