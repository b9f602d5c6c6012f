package ru.privirio.ogpstracker;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's SmsManager as a phone with one SIM and no IMS gives it: Robolectric has no SMS service
 * behind SmsManager, so divideMessage, which asks that service for the subscription and about IMS,
 * fails there and not on a phone.
 */
@Implements(SmsManager.class)
public class SmsShadow extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return SmsManager.getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }
}
