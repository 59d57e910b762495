package com.alrinor.post;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt here: it only logs each request and serves no ad.
 */
public class AdSCMmob {
    public static void createLoadInterstitial(Context context, Object listener) {
        Log.i("AdSCMmob", "interstitial requested, no ad served");
    }

    public static void createLoadBanner(Activity activity, View rootView) {
        Log.i("AdSCMmob", "banner requested, no ad served");
    }
}
