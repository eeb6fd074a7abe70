package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics Tracker per Target; SLVokabelTrainer initializes it at start.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers();
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, new Tracker());
        }
        return mTrackers.get(target);
    }
}
