/*
 * Copies, when built, the app ID, device IDs, SDK level, current source and chapter from static
 * globals, plus a caller's description, into the string fields of one chapter tracking record.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.os.Build;

/**
Trackingdaten zu einem Kapitel
 */
public class ChapterTrackItem
{
    // Application Data
    String AppID;
    String AppLevel;
    String IMEI;
    String IMSI;
    String AndroidVersion;

    // Activity Data
    String CallEnvironment;

    // Survey Data
    String Descr;

    // Table Source
    String SourceID;
    String SourceTxt;
    String LogChapter;


    ChapterTrackItem(String descr)
    {
        AppID = String.valueOf(SLVokabelTrainer.AppID);
        AppLevel =String.valueOf(42);
        IMEI = SLVokabelTrainer.IMEI;
        IMSI = SLVokabelTrainer.IMSI;

        Descr = descr;

        SourceID = SLPreferences.SourceID;
        SourceTxt = SLPreferences.sharedSourceText;
        LogChapter = SLPreferences.sharedCID;
        AndroidVersion = String.valueOf(Build.VERSION.SDK_INT);

        // The subscriber flag is stored as the text "1" or "0", so every field of the record is a
        // string.
        if(SLVokabelTrainer.isSubscriber) isSubscriber = "1";
        else isSubscriber = "0";
    }

    String isSubscriber;
}
