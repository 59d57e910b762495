package com.ellador.ym;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt here: it only logs each request and serves no ad.
 */
public class AdFYmob {
    public static void createLoadInterstitial(Context context, Object listener) {
        Log.i("AdFYmob", "interstitial requested, no ad served");
    }

    public static void createLoadBanner(Activity activity, View rootView) {
        Log.i("AdFYmob", "banner requested, no ad served");
    }
}
