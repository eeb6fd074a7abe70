package com.galrotra.vokabel.englischvokabeltrainer;

import android.annotation.SuppressLint;
import android.app.Application;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;

import java.util.ArrayList;
import java.util.Date;

public class SLVokabelTrainer extends Application {

    public static final int Latin_App = 1;
    public static final int English_App = 2;

    public static boolean includeAnalytics = true;
    public static boolean includeBilling = true;

    public static String chapterString = "";
    public static String varmsgString = "";
    public static String helpString = "";
    public static String custString = "";
    public static String miscString = "";

    public static int currEndPageLicence = 1;       // the default value for currEndPageLicence
    public static int currEndPageNoLicence = 1;     // the default value for currEndPageNoLicence
    public static int nofChapter = 0;

    public static ArrayList<VarMsgItem> VarMsgArray;
    public static ArrayList<ErrTrackItem> errTrackCache;
    public static ArrayList<ChapterTrackItem> chapTrackCache;

    public static ArrayList<VocDomString> VocDomStringList;
    public static MiscValueItem[] MiscArray;
    public static int nofMiscValues = 0;

    public static String SLPackage;

    public static int AppID = 2;     // by default set to English_App
    public static String DetroitCity = "";

    public static String IMEI = "";
    public static String IMSI = "";

    // error tracking
    public static boolean Testing;
    public static boolean TestOnDevice;        // selects which registered test device is used for ad requests

    // Advertising
    public static String adBlockCode = "None"; // Contains the code of the adBlock introduced by the course

    public static String glAdText;          // contains the wished text for ad in chapters for restricted subscriptions
    public static int glVocAdCnt;           // the amount of vocs asked, before Interstitial ad is shown in ScreenCommon
    public static int glVocAdCntTest;       // the amount of vocs asked in Test in ScreenCommon, if more than glNofTestVoc
    public static int glNofTestVoc;         // the amount of vocs asked as common minimum size in ScreenCommon
    public static int adBlockNoneCnt = 0;   // contains localy (amount of ads shown in session
    public static int AdBlockNoneMax;       // Amount of ads importable into session for classification as "Mitläufer".
    public static Date adBlockNoneDate;     // contains date, when this day has been passed for the first time; is empty, whenever the actual date is equal date in "Personal Record".
    public static boolean offline = false;  // from startup
    public static boolean offlineKilled = false;

    public static int Purchase_Type_Sub = 1;
    public static int Purchase_Type_Inapp = 2;
    public static int purchaseType;

    public static boolean isSubscriber;
    public static boolean serviceBound;
    public static boolean licenseExpired = false;

    public static com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    public static IabHelper mHelper;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();

        SLPackage = this.getPackageName();

        if (SLVokabelTrainer.AppID == 1) {
            DetroitCity = "LATIN_APP_LICENSE_KEY_PLACEHOLDER";
        } else if (SLVokabelTrainer.AppID == 2) {
            DetroitCity = "ENGLISH_APP_LICENSE_KEY_PLACEHOLDER";
        }

        SLPurchases.checkBillingComponentsState(this, "SLVokabelTrainer");

        // Initialize analytics tracking
        if (SLVokabelTrainer.includeAnalytics) {
            AnalyticsTrackers.initialize(this);
        }

        errTrackCache = new ArrayList<>();
        chapTrackCache = new ArrayList<>();
    }


    public static void requestNewInterstitial() {

        com.google.android.gms.ads.AdRequest adRequest;

        if (Testing) {

            if (!SLVokabelTrainer.TestOnDevice) {
                adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
            } else {
                adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .addTestDevice("095751A42F72BF9AF4B16CF10AAE9CEF")
                        .build();
            }

            mInterstitialAd.loadAd(adRequest);
        } else {

            adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();

            mInterstitialAd.loadAd(adRequest);
        }


    }

    public static void setGlobals() {

        for (int xl = 0; xl < SLVokabelTrainer.nofMiscValues; xl++) {

            switch (SLVokabelTrainer.MiscArray[xl].mykey) {
                case "vocAdCnt":
                    SLVokabelTrainer.glVocAdCnt = Integer.parseInt(SLVokabelTrainer.MiscArray[xl].value);
                    break;
                case "adText":
                    SLVokabelTrainer.glAdText = SLVokabelTrainer.MiscArray[xl].value;
                    break;
                case "nofTestVoc":
                    SLVokabelTrainer.glNofTestVoc = Integer.parseInt(SLVokabelTrainer.MiscArray[xl].value);
                    break;
                case "vocAdCntTest":
                    SLVokabelTrainer.glVocAdCntTest = Integer.parseInt(SLVokabelTrainer.MiscArray[xl].value);
                    break;
                case "adBlockNoneMax":
                    SLVokabelTrainer.AdBlockNoneMax = Integer.parseInt(SLVokabelTrainer.MiscArray[xl].value);
                    break;
                default:
                    break;
            }
        }

    }


    public static String getMiscValue(String miscKey) {

        String resValue = "";

        for (int xl = 0; xl < SLVokabelTrainer.nofMiscValues; xl++) {

            if (miscKey.contentEquals(SLVokabelTrainer.MiscArray[xl].mykey)) {
                resValue = SLVokabelTrainer.MiscArray[xl].value;
                break;
            }
        }

        return resValue;
    }


}
