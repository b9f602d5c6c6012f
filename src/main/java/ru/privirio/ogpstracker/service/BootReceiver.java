/*
 * Starts the tracking service when the device reports that boot has completed; a broadcast with
 * any other action, or with no action, does nothing.
 */
package ru.privirio.ogpstracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    /**
     * Holds the context of the most recent broadcast; it is overwritten on every call to
     * onReceive.
     */
    Context mContext;

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        mContext = pContext;
        String action = pIntent.getAction();
        if (action != null) {
            // The action is compared without regard to case, so only a boot-completed action
            // starts the service.
            if (action.equalsIgnoreCase(BOOT_ACTION)) {
                Intent serviceIntent = new Intent(mContext, GPSTrackerService.class);
                pContext.startService(serviceIntent);
                Log.d(TAG, "restart ru.privirio.ogpstracker.service.GPSLoggerService after boot");
            }
        }
    }
}
