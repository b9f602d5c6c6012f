/*
 * Immutable outcome of RegisterDeviceTask: a success flag plus the competitor id and secret that
 * the server returned, if any.
 */
package ru.privirio.ogpstracker.ui;

public class RegisterDeviceResult {
    private boolean mIsOk;
    /**
     * -1 when no id could be parsed from the registration reply.
     */
    private int mCompetitorId;
    private String mCompetitorSecret;

    public RegisterDeviceResult(boolean isOk, int competitorId, String competitorSecret) {
        mIsOk = isOk;
        mCompetitorId = competitorId;
        mCompetitorSecret = competitorSecret;
    }

    public boolean isOk() {
        return mIsOk;
    }

    public int getCompetitorId() {
        return mCompetitorId;
    }

    public String getCompetitorSecret() {
        return mCompetitorSecret;
    }
}
