package com.torvevik.cm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt here: it only logs each request and serves no ad.
 */
public class AdFmob {
    public static void createLoadInterstitial(Context context, Object listener) {
        Log.i("AdFmob", "interstitial requested, no ad served");
    }

    public static void createLoadBanner(Activity activity, View rootView) {
        Log.i("AdFmob", "banner requested, no ad served");
    }
}
