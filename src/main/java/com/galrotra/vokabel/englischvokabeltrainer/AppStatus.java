/*
 * Answers whether the device currently has a usable network, through one shared instance.
 * getInstance stores the application context in a static field that isOnline reads, so getInstance
 * must be called first. isOnline returns true only when an active network exists, is available and
 * is connected. Any exception yields false, and connected keeps the last answer.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppStatus {

    private static AppStatus instance = new AppStatus();
    static Context context;
    ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo, mobileInfo;
    boolean connected = false;

    public  static AppStatus getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        try {
            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null &&
                    networkInfo.isAvailable() &&
                    networkInfo.isConnected();
            return connected;

        } catch (Exception e) {
            connected=false;
            return connected;
        }
    }
}
