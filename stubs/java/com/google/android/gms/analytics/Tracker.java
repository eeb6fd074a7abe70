// Stand-in for the analytics service's Tracker: the app only keeps a reference to it.
package com.google.android.gms.analytics;

public class Tracker {
}
