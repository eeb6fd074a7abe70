package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's analytics Tracker (APP is the only Target); SLVokabelTrainer initializes it at start.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Tracker appTracker = new Tracker();

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers();
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    public Tracker get(Target target) {
        return appTracker;
    }
}
