/*
 * Builds one error record as string fields: the app and device IDs, the current source and chapter
 * from SLPreferences, the caller's error texts, optional vocabulary and attribute data, and its
 * creation time. One constructor takes the vocabulary data; the other fills those fields with
 * neutral values.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
Trackingdaten zu einem Fehler
 */
public class ErrTrackItem
{
    // Application Data
    String ErrAppID;
    String AppLevel;
    String IMEI;
    String IMSI;

    // Activity Data
    String CallEnvironment;

    // Survey Data
    String ErrorMsg;
    String SubMsg;
    String Reaction;

    // Table Source
    String SourceID;
    String SourceTxt;
    String ChapterID;
    String ChapterTxt;
    String VocID;
    String VocTxt;
    String TransTxt;
    String AttrTypeID;
    String AttrValueLong;
    String AttrValueString;
    String Timestamp;

    /**
     * Numeric arguments are stored through String.valueOf, so every field is text; for example,
     * vocID 17 becomes "17".
     */
    ErrTrackItem(String callEnvironment, String reaction, String errorMsg, String subMsg, int vocID, String VocTxt, String TransTxt,
                 int attrTypeID, int attrValueLong, String attrValString)
    {
        ErrAppID = String.valueOf(SLVokabelTrainer.AppID);
        AppLevel = String.valueOf(42);
        IMEI = SLVokabelTrainer.IMEI;
        IMSI = SLVokabelTrainer.IMSI;

        CallEnvironment = callEnvironment;
        Reaction = reaction;
        ErrorMsg = errorMsg;
        SubMsg = subMsg;

        SourceID = SLPreferences.SourceID;
        SourceTxt = SLPreferences.sharedSourceText;
        ChapterID = SLPreferences.sharedCID;
        ChapterTxt = SLPreferences.sharedChapterText;
        this.VocID = String.valueOf(vocID);
        this.VocTxt = VocTxt;
        this.TransTxt = TransTxt;
        AttrTypeID = String.valueOf(attrTypeID);
        AttrValueLong = String.valueOf(attrValueLong);
        AttrValueString = attrValString;

        // The time is taken when the record is built and formatted as day.month.year with kk hours
        // (1 to 24), minutes and seconds.
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
        Timestamp = dateformat.format(d);
    }

    /**
     * For errors without vocabulary context, the same app, source and chapter fields are filled.
     * VocID, AttrTypeID and AttrValueLong become "0" and the vocabulary texts become empty
     * strings, so none of them is null.
     */
    ErrTrackItem(String callEnvironment, String reaction, String errorMsg, String subMsg)   // ohne Vokabeldaten
    {
        ErrAppID = String.valueOf(SLVokabelTrainer.AppID);
        AppLevel =String.valueOf(42);
        IMEI = SLVokabelTrainer.IMEI;
        IMSI = SLVokabelTrainer.IMSI;

        CallEnvironment = callEnvironment;
        Reaction = reaction;
        ErrorMsg = errorMsg;
        SubMsg = subMsg;

        SourceID = SLPreferences.SourceID;
        SourceTxt = SLPreferences.sharedSourceText;
        ChapterID = SLPreferences.sharedCID;
        ChapterTxt = SLPreferences.sharedChapterText;
        this.VocID = "0";
        this.VocTxt = "";
        TransTxt = "";
        AttrTypeID = "0";
        AttrValueLong = "0";
        AttrValueString = "";

        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
        Timestamp = dateformat.format(d);
    }

}
