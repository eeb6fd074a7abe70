/*
 * Mirrors the app's stored settings in static fields. The constructor loads them from
 * SharedPreferences. Each put method writes one key with a synchronous commit and then updates the
 * matching static field. Until an instance has been constructed, the fields hold only their
 * initial values. The ad vocabulary counter is handled the same way through increment, decrement
 * and reset methods, and clearAll resets the chosen source and chapter.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.SharedPreferences;

public class SLPreferences {
    static public String FILENAME = "SLPreferences";
    static public String SourceID= "";     // Preference-Werte, die die zuletzt gewählte Quelle und das Kapitel abspeichern
    static public int AdVocCnt;          // Zähler mit Initialwert 0, der erhöht, verringert und zurückgesetzt werden kann
    static public String sharedChapterText = "";
    /**
     * Holds "0" rather than an empty string when no chapter is chosen; both the constructor and
     * clearAll keep it that way.
     */
    static public String sharedCID = "0";
    static public String sharedSourceText = "";
    public static int VocIdVon;       // Bereich der Vokabelliste einer Lektion eingrenzen (Id der Vokabel ab wann Vokabellernen losgehen soll)
    public static String VocTxtVon;
    public static int VocIdBis;
    public static String VocTxtBis;
    public static int RestraintCID;  // Enthält die Lektion für die Bereichsauswahl
    /**
     * Set by the constructor from the stored string; an empty or missing value becomes TRANS_ONLY.
     */
    public static TestMode testMode;
    public static boolean Offline;
    public static String LangDir;
    public static boolean PurchaseFraud;

    /**
     * commit writes synchronously and returns a success flag, which is not checked; the static
     * field is updated either way. The other put methods follow the same pattern.
     */
    public static void putPurchaseFraud(SharedPreferences prefs,final boolean purchaseFraud){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PurchaseFraud", purchaseFraud);
        editor.commit();
        PurchaseFraud = purchaseFraud;
    }

    public static void putLangDir(SharedPreferences prefs,final String pLangDir){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LangDir", pLangDir);
        editor.commit();
        LangDir = pLangDir;
    }

    public static void putOffline(SharedPreferences prefs,final boolean pOffline){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Offline", pOffline);
        editor.commit();
        Offline = pOffline;
    }

    public static void putVocIdVon(SharedPreferences prefs,int pVocIdVon){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VocIdVon", pVocIdVon);
        editor.commit();
        VocIdVon = pVocIdVon;

    }

    public static void putVocTxtVon(SharedPreferences prefs,String pVocTxtVon){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VocTxtVon", pVocTxtVon);
        editor.commit();
        VocTxtVon = pVocTxtVon;
    }

    public static void putVocIdBis(SharedPreferences prefs,int pVocIdBis){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VocIdBis", pVocIdBis);
        editor.commit();
        VocIdBis = pVocIdBis;
    }

    public static void putVocTxtBis(SharedPreferences prefs,String pVocTxtBis){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VocTxtBis", pVocTxtBis);
        editor.commit();
        VocTxtBis = pVocTxtBis;
    }

    public static void putRestraintCID(SharedPreferences prefs,int pRestraintCID){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RestraintCID", pRestraintCID);
        editor.commit();
        RestraintCID = pRestraintCID;
    }

    /**
     * Pre-increment updates the static field first, so the stored value equals the new count; for
     * example, 3 becomes 4 and 4 is saved.
     */
    public static void incrementAdVocCnt(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdVocCnt", ++AdVocCnt);
        editor.commit();
    }

    /**
     * The field is decremented before it is stored, so field and stored value stay equal.
     */
    public static void decrementAdVocCnt(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdVocCnt", --AdVocCnt);
        editor.commit();
    }

    /**
     * Resets the counter to 0 both in storage and in memory.
     */
    public static void initAdVocCnt(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdVocCnt", 0);
        AdVocCnt = 0;
        editor.commit();
    }

    /**
     * Clears the source and chapter selection. CID is stored as an empty string while the field
     * becomes "0", matching the constructor, which reads an empty CID back as "0".
     */
    public static void clearAll(SharedPreferences prefs){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SourceID", "");
        SourceID = "";

        editor.putString("SourceText", "");
        sharedSourceText = "";

        editor.putString("CID", "");
        sharedCID = "0";

        editor.putString("ChapterText", "");
        sharedChapterText = "";

        editor.commit();
    }

    public static void putSourceID(SharedPreferences prefs,String pSourceID){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SourceID", pSourceID);
        editor.commit();
        SourceID = pSourceID;
    }

    public static void putSourceText(SharedPreferences prefs,String pSourceText){
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SourceText", pSourceText);
            editor.commit();
            sharedSourceText = pSourceText;
        }
    }

    public static void putCID(SharedPreferences prefs,String pCID) {
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CID", pCID);
                editor.commit();
                sharedCID = pCID;
            }
        }

    public static void putChapterText(SharedPreferences prefs,String pChapterText){
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ChapterText", pChapterText);
                editor.commit();
                sharedChapterText = pChapterText;
            }
    }

    enum TestMode{
        TRANS_ONLY,
        GRAMMAR_ONLY,
        BOTH,
        NOT_SET
    }

    /**
     * NOT_SET is stored as an empty string, which the constructor later reads as TRANS_ONLY; the
     * static field keeps NOT_SET for the current run.
     */
    public static void putTestMode(SharedPreferences prefs,TestMode testmode){
        {
            String sTestMode="";
            SharedPreferences.Editor editor = prefs.edit();
            switch (testmode){
                case NOT_SET:
                    sTestMode= "";
                break;
                case  TRANS_ONLY:
                    sTestMode= "TRANS_ONLY";
                    break;
                case GRAMMAR_ONLY:
                    sTestMode= "GRAMMAR_ONLY";
                    break;
                case BOTH:
                    sTestMode= "BOTH";
                    break;
            }
            editor.putString("TestMode", sTestMode);
            editor.commit();
            SLPreferences.testMode = testmode;
        }
    }

    /**
     * Loads every stored key into the shared static fields, so constructing an instance refreshes
     * the global state. Empty SourceID and CID become "0". Missing counters and range IDs default
     * to 0, texts to empty, Offline and PurchaseFraud to false, and LangDir to "Normal".
     */
    SLPreferences(SharedPreferences prefs){
        SourceID = prefs.getString("SourceID","0");
        if(SourceID.isEmpty())
            SourceID = "0";
        sharedCID=prefs.getString("CID","0");
        if(sharedCID.isEmpty())
            sharedCID = "0";
        sharedSourceText=prefs.getString("SourceText","");
        sharedChapterText=prefs.getString("ChapterText","");

        String sTestMode = prefs.getString("TestMode","");
        // A stored string that matches no case leaves testMode at its previous value, which is
        // null before any assignment.
        switch(sTestMode)
        {
            case "":
                testMode =TestMode.TRANS_ONLY;
                break;
            case "TRANS_ONLY":
                testMode =TestMode.TRANS_ONLY;
                break;
            case "GRAMMAR_ONLY":
                testMode =TestMode.GRAMMAR_ONLY;
                break;
            case "BOTH":
                testMode =TestMode.BOTH;
                break;
        }


        AdVocCnt = prefs.getInt("AdVocCnt",0); // Return 0, when the preference not exist.
        VocIdVon = prefs.getInt("VocIdVon",0);
        VocTxtVon = prefs.getString("VocTxtVon","");
        VocIdBis = prefs.getInt("VocIdBis",0);
        VocTxtBis = prefs.getString("VocTxtBis","");
        RestraintCID = prefs.getInt("RestraintCID",0);
        Offline = prefs.getBoolean("Offline",false);
        LangDir=prefs.getString("LangDir","Normal");
        PurchaseFraud=prefs.getBoolean("PurchaseFraud",false);
    }
}
