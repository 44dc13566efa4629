/*
 * Stand-in for the StartApp ads SDK (an ad service, not rebuilt): no ad is ever received. Every
 * load is logged under the tag "StartAppAd" and reported to its listener as failed, so isReady()
 * stays false and showAd() shows nothing.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    /**
     * Does nothing here, whereas StartApp's call turns off its splash ad.
     */
    public static void disableSplash() {
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(AdEventListener listener) {
        Log.i("StartAppAd", "loadAd: no ad available");
        if (listener != null) {
            listener.onFailedToReceiveAd(this);
        }
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
