/*
 * Runs a grammar drill: the user is asked for the grammatical attributes of each vocabulary item
 * in a chapter, and wrong items are repeated. onCreate starts a background thread that loads
 * customer data and the chapter's vocabulary XML, either from the server or from the cached
 * offline copy. The thread reports back through threadHandler, which builds the vocabulary list
 * and shows the first item. Input fragments call processGrammarInput after each answer, and that
 * method decides whether to ask the next attribute, show the result or move on. newAdAndVoc then
 * calls newVoc to pick the next item at random and, for non-subscribers, applies the
 * interstitial-ad rules. The shared state lives in the activity fields and in static fields of
 * SLVokabelTrainer and SLPreferences.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Implements the three bottom-fragment listener interfaces so that the answer and result fragments
 * can call back into the drill flow.
 */
public class ActivityTrainerGrammar
        extends AppCompatActivity
        implements BottomGrammarLong.BottomGrammarLongListener,
                        BottomGrammarString.BottomStringInputListener,
                        BottomResult.bottomResultListener {

    /**
     * Index of CurrVoc inside VocList; newVoc removes the item at this index, so it must stay in
     * step with CurrVoc.
     */
    public int CurrentListPos;
    public  VocItem CurrVoc;
    /**
     * Number of items not yet asked in the current cycle; it is also the bound for the random pick
     * of the next item.
     */
    public  int RestOfVocs;
    /**
     * Set to Vocs.VocList in threadHandler, so it is the same list object as Vocs.VocList;
     * removals and the clear/refill in reinitializeTrainerInput act on both names.
     */
    public ArrayList<VocItem> VocList;
    /**
     * Items the user did not get fully right in this cycle; they become the whole list for the
     * next cycle.
     */
    public ArrayList<VocItem> VocUnknownList;
    /**
     * Count of entries in VocUnknownList; reinitializeTrainerInput loops over this count.
     */
    public  int nofVocsUnknown;

    /**
     * Parsed chapter vocabulary; stays null until getDomData runs on the loader thread, and
     * setTrainerTitle checks for that null.
     */
    private ChapterVocs Vocs;
    SLProgressDialog ringProgressDialog = null;

    SLPreferences sharedContent = null;

    // Toolbar Title Object
    SLToolbar slToolbar = null;

    public SLErrorHandling errorHandling;
    public CustData CustData;

    /**
     * Current screen state; touch handling, button enabling and the choice of keyboard handling
     * all depend on it.
     */
    private CurrOp CurrentOperation;
    /**
     * Operation wanted for the next attribute; written in processGrammarInput and read by its
     * delayed runnable one second later.
     */
    private CurrOp nextOp;

    /**
     * True from the start of onCreate until loading ends, so the onResume that follows onCreate
     * skips the billing check while data is still loading.
     */
    boolean bOnCreate = false;
    /**
     * Set when an interstitial closes, so the onResume that follows the ad skips the billing check
     * once.
     */
    private boolean bAddClosed = false;

    SLPurchases slPurchases = new SLPurchases();

    TopOutputFragment topFragment;
    SuccessOutputFragment successFragment;
    BottomGrammarString bottomAttrStrIn;
    BottomGrammarLong bottomAttrLongIn;
    BottomResult bottomResult;

    /**
     * Created on the main thread with the default constructor, so handleMessage runs on the UI
     * thread even though the loader thread sends the messages. what == 1 means the data loaded; 0
     * means any failure.
     */
    Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The progress dialog is shown in onCreate just before the loader thread starts, so it
            // exists here in both branches.
            ringProgressDialog.dismiss();
            if (msg.what == 1) {
                // Vocs was filled by getDomData on the loader thread; it is only read here, after
                // the success message.
                VocList = Vocs.VocList;
                initializeTrainerInput();
                // The expiry notice is shown once, and the static flag is then cleared so that
                // later loads do not show it again.
                if (SLVokabelTrainer.licenseExpired) {

                    Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityMsgWithPurchaseDlg.class);
                    calleractivity.putExtra("Purpose", "expired");
                    startActivity(calleractivity);
                    SLVokabelTrainer.licenseExpired = false;
                }
                bOnCreate = false;
            } else {
                // On failure, the keyboard is hidden, the error screen is shown and the trainer
                // closes, the same as the offline check in onCreate.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityError.class);
                calleractivity.putExtra("CallEnvironment", "TrainerActivity");
                calleractivity.putExtra("Reaction", "STAY");
                calleractivity.putExtra("ErrorMsg", "NoInternet");
                startActivity(calleractivity);
                bOnCreate = false;
                finish();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trainer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every branch breaks and then falls through to the superclass call, so the result of the
        // superclass is returned for all items.
        switch ( id ) {
            case R.id.action_book:
                final Intent mainbookactivity = new Intent(ActivityTrainerGrammar.this, ActivityMainBook.class);
                // In offline mode another book cannot be chosen. The dialog only leaves offline
                // mode, in memory and in the stored preferences, when the user confirms, and then
                // opens the book screen.
                if ( SLVokabelTrainer.offline ) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    SLVokabelTrainer.offline = false;
                                    SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), false );

                                    startActivity(mainbookactivity);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(Html.fromHtml("<html><p>Um ein anderes Buch auszuwählen musst du den Offlinebetrieb beenden</p><p>Möchtest du den Offlinebetrieb beenden?</p></html>"));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Abbrechen", dialogClickListener);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", dialogClickListener);
                    alertDialog.show();

                } else {
                    // In online mode the stored source and chapter selection is reset to "0" and
                    // empty text before the book screen opens, so a new chapter must be picked
                    // there.
                    SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");

                    startActivity(mainbookactivity);
                }
                break;

            case R.id.action_subscribe:
                Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityPurchaseDlg.class);
                calleractivity.putExtra("Purpose", "NewSubscription");
                startActivity(calleractivity);
                break;

            case R.id.action_support:
                String lstrRecipient = "kontakt@app-support.example";
                String [] lstaRecipient = { lstrRecipient };

                // The mail body is built from the local class name, so the message states which
                // screen it was sent from.
                String lstrMessage = HelpData.emailMessageText(this.getLocalClassName());

                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, lstaRecipient );
                email.putExtra(Intent.EXTRA_SUBJECT, "Sprachtrainer Latein Vokabelapp Meldung");
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_TEXT, lstrMessage );
                startActivity(email);
                break;

            case R.id.action_hilfe :
                // The help screen gets the local class name in the bundle under "Activity" so it
                // can show help for this screen.
                String lstrActivity = this.getLocalClassName();
                Bundle bundle = new Bundle();
                bundle.putString("Activity", lstrActivity);
                Intent intent = new Intent(ActivityTrainerGrammar.this, ActivityHelp.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before anything else, because onResume runs after onCreate and reads this
        // flag; threadHandler resets it when loading ends.
        bOnCreate = true;

        // Checking State of billing components
        SLPurchases.checkBillingComponentsState( this, "Chapter" );

        // Checking or cached purchases
        if ( SLVokabelTrainer.serviceBound ) slPurchases.setSubscriptionStatus(this);

        errorHandling = new SLErrorHandling();

        sharedContent = new SLPreferences(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));
        setContentView(R.layout.activity_trainer_grammar);

        slToolbar = new SLToolbar( this );
        setTrainerTitle();
        // Subscribers get no interstitial. For others a new ad object is created for this
        // activity, with the ad unit chosen by AppID.
        if (!SLVokabelTrainer.isSubscriber) {
            SLVokabelTrainer.mInterstitialAd = new InterstitialAd(this);

            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App)
                SLVokabelTrainer.mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1");
            else if (SLVokabelTrainer.AppID == SLVokabelTrainer.English_App)
                SLVokabelTrainer.mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2");

            SLVokabelTrainer.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing an ad resets the error text, sets bAddClosed for onResume, requests
                    // the next ad and resets the stored counter of items since the last ad.
                    SLVokabelTrainer.adBlockCode = "NONE";
                    bAddClosed = true;
                    SLVokabelTrainer.requestNewInterstitial();

                    SLPreferences.initAdVocCnt(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Setting variables to determine ads loading problems
                    if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                        // Any other code keeps its number in the text. newAdAndVoc reads these
                        // texts when no ad is loaded.
                        SLVokabelTrainer.adBlockCode = "INTERNAL_ERROR";
                    } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                        SLVokabelTrainer.adBlockCode = "INVALID_REQUEST";
                    } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        SLVokabelTrainer.adBlockCode = "NETWORK_ERROR";
                    } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        SLVokabelTrainer.adBlockCode = "NO_FILL";
                    } else {
                        // Unrecognised codes are stored as "UNDEFINED = " plus the number, which
                        // matches none of the texts that newAdAndVoc checks with contains.
                        SLVokabelTrainer.adBlockCode = "UNDEFINED = " + String.valueOf(errorCode);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    SLVokabelTrainer.adBlockCode = "OK";
                }
            });

            // Erste Anzeige initial anfordern
            SLVokabelTrainer.adBlockCode = "NONE";
            // Marked "NONE" until the request either loads or fails; newAdAndVoc treats an ad
            // still missing in this state with a daily allowance.
            SLVokabelTrainer.requestNewInterstitial();
        }

        CustData = new CustData();
        // Loading goes ahead when the device is online or when offline mode is on, since offline
        // mode reads the cached chapter data instead of the network.
        if (AppStatus.getInstance(this).isOnline() || SLVokabelTrainer.offline ) {
            // Vokabeldaten im Hintergrund laden
            final Runnable DataLoader = new Runnable() {
                @Override
                public void run() {
                    // Both steps must succeed in order, customer data first and then the
                    // vocabulary, because getDomData passes CustData to ChapterVocs. Any failure
                    // sends message 0.
                    synchronized (this) {
                        if (!CustData.getDom(errorHandling)) {
                            threadHandler.sendEmptyMessage(0);
                            return;
                        }

                        if (!getVocDom()) {
                            threadHandler.sendEmptyMessage(0);
                            return;
                        }

                        threadHandler.sendEmptyMessage(1);
                    }
                }
            };

            Thread DataLoaderThread = new Thread(DataLoader);

            // The dialog is shown before the thread starts, so that threadHandler always has a
            // dialog to dismiss.
            ringProgressDialog = new SLProgressDialog(ActivityTrainerGrammar.this);
            ringProgressDialog.show();

            DataLoaderThread.start();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityError.class);
            calleractivity.putExtra("CallEnvironment", "TrainerActivity");
            calleractivity.putExtra("Reaction", "STAY");
            calleractivity.putExtra("ErrorMsg", "NoInternet");
            startActivity(calleractivity);
            bOnCreate = false;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The billing check runs only when the resume comes neither from the initial load nor from
        // a closed ad. The else branch clears bAddClosed so that only one resume is skipped; for
        // example, resume after an ad skips the check, and the next resume runs it.
        if ( !bOnCreate && !bAddClosed ) {

            // Checking or cached purchases
            SLPurchases.checkBillingComponentsState( this, "Trainer" );
            if ( SLVokabelTrainer.serviceBound ) slPurchases.setSubscriptionStatus(this);
        }
        else bAddClosed = false;
    }

    @Override
    public void onBackPressed() {

        // Back leads to the chapter screen by starting it and finishing this activity, rather than
        // returning through the back stack.
        Intent CIntent = new Intent(ActivityTrainerGrammar.this, ActivityChapter.class);
        startActivity(CIntent);
        finish();
    }

    // Option waehrend eines Falsch-Feedbacks gleich fortfahren zu koennen
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP counts, so one tap on the result screen advances exactly one item. In
        // other states the touch is passed on unchanged.
        if ((CurrentOperation == CurrOp.RESOUTPUT) && (event.getActionMasked() == MotionEvent.ACTION_UP))
            newAdAndVoc();
        return super.onTouchEvent(event);
    }
    @Override
    public void processResultOnTouch() {
        // Called by the result fragment; it has the same effect as tapping the screen during
        // RESOUTPUT.
        newAdAndVoc();
    }

    /**
     * Returns true only when the vocabulary XML was obtained, parsed and passed the status check,
     * with Vocs built as a side effect. Runs on the loader thread.
     */
    public boolean getVocDom() {
        if (errorHandling == null )
            return false;

        String resultString;

        // Im Offlinebetrieb den gespeicherten Vokabel-DOM des Kapitels verwenden
        if ( SLVokabelTrainer.offline ) {

            // Scans the cached chapter strings for the current chapter ID and keeps the last
            // match; no match leaves the empty string, which counts as failure.
            resultString = "";
            for ( int i=0; i < SLVokabelTrainer.nofChapter; i++ ) {
                VocDomString vocDomString = SLVokabelTrainer.VocDomStringList.get(i);
                if (vocDomString.ChapterID == Integer.parseInt(SLPreferences.sharedCID) ) {
                    resultString = vocDomString.DomString;
                }
            }
            if ( resultString.isEmpty() ) return false;

        } else {
            // Online request parameters for the server script; the chapter comes from the stored
            // chapter ID.
            List<NameValuePair> GetData = new ArrayList<NameValuePair>();
            GetData.add(new BasicNameValuePair("VC", String.valueOf(42)));
            GetData.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            GetData.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            GetData.add(new BasicNameValuePair("ChapterID", SLPreferences.sharedCID));
            GetData.add(new BasicNameValuePair("pgpkey", ""));
            BaseNetworking getVocDom = new BaseNetworking(GetData, "getvocdom.php");

            // Verbindungsprobleme behandeln
            if (!getVocDom.run(errorHandling, false))
                return false;

            resultString = getVocDom.getResult();

            // Mögliche Prüfprobleme behandeln
            if (resultString == null)
                return false;

            if (resultString.isEmpty())
                return false;
        }
        Document resultDocument = null;

        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            // The text is encoded as UTF-8 bytes, so SAXBuilder reads it as a byte stream; parse
            // and I/O errors are recorded with the chapter ID and reported as false.
            InputStream stream = new ByteArrayInputStream(resultString.getBytes("UTF-8"));
            resultDocument = saxBuilder.build(stream);
        } catch ( JDOMException jdom ) {
            SLErrorHandling.SetJDomError("Trainer VocDOM CID " + SLPreferences.sharedCID + " " + jdom.getMessage());
            return false;
        } catch (IOException e) {
            SLErrorHandling.SetJDomError("IO Trainer VocDOM CID " + SLPreferences.sharedCID + " " + e.getMessage());
            return false;
        }


        // Mögliche Prüfprobleme behandeln
        if (errorHandling.CheckStatusforError(resultDocument, resultString))
            return false;

        if ((null == resultDocument))
            return false;

        // Vokabeln generieren
        getDomData(resultDocument);

        return true;
    }

    /**
     * Builds Vocs in reverse language direction only when the stored direction is "Reverse" and
     * the mode is not GRAMMAR_ONLY; grammar-only drills use the normal direction. The unknown list
     * is given the item count as its capacity.
     */
    private void getDomData( Document DomData ) {

        if ((SLPreferences.LangDir.contentEquals("Reverse")) && (SLPreferences.testMode != SLPreferences.TestMode.GRAMMAR_ONLY) ) {
            Vocs = new ChapterVocs(DomData, CustData, true);
        } else {
            Vocs = new ChapterVocs(DomData, CustData, false);
        }
        VocUnknownList =  new ArrayList<VocItem>(Vocs.CurrNofVocs);
    }

    /**
     * Creates fresh bottom fragments, resets the counters and picks a random first item. With zero
     * items, or in GRAMMAR_ONLY mode when the first item has no attribute to test, it shows the
     * no-data dialog and stops.
     */
    private void initializeTrainerInput( ) {

        bottomAttrStrIn = new BottomGrammarString();
        bottomAttrLongIn = new BottomGrammarLong();
        bottomResult = new BottomResult();

        RestOfVocs = Vocs.CurrNofVocs;
        if ( RestOfVocs == 0 ) {
            MsgNoGrammarData ();
            return;
        }

        nofVocsUnknown = 0;
        Vocs.nofCorrVocs = 0;

        // Erste Vokabel ermitteln
        CurrentListPos = new Random().nextInt(RestOfVocs);
        CurrVoc = Vocs.VocList.get(CurrentListPos);

        CurrVoc.VocAttrTestPos = 0;
        // A false result means the item has no attribute to test. Outside GRAMMAR_ONLY the drill
        // goes on with the item anyway.
        if ( !CurrVoc.setFirstVocAttrTestPosition() ) {
            if ( SLPreferences.testMode == SLPreferences.TestMode.GRAMMAR_ONLY ) {
                MsgNoGrammarData ();
                return;
            }
        }

        // 1. Fragment Output Fragment fuer Vokabelausgabe  setzen

        topFragment = (TopOutputFragment) getSupportFragmentManager().findFragmentById(R.id.frag_output);
        topFragment.SetTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());
        successFragment = (SuccessOutputFragment) getSupportFragmentManager().findFragmentById(R.id.frag_success_text);

        // 2. Fragment Operation ermitteln und setzen
        determineNextFragment();

        // Titel setzen
        setTrainerTitle();
    }

    /**
     * Info dialog whose only button returns to the chapter screen and ends the trainer.
     */
    private void MsgNoGrammarData( ) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(Html.fromHtml("<html><p>Für deine Auswahl gibt es keine grammatikalischen Atrribute, die abzufragen sind!</p></html>"));
        alertDialog.setTitle("Info");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent CIntent = new Intent(ActivityTrainerGrammar.this, ActivityChapter.class);
                        startActivity(CIntent);
                        finish();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * Starts the next cycle with only the items answered wrongly. For example, 10 items with 3
     * wrong give a cycle of 3. Each item's attribute state is reset, and the existing fragments
     * are reused.
     */
    private void reinitializeTrainerInput( ) {

        // Die grammatikalischen Daten der noch nicht korrekt bekannten Vokabeln
        // setzen aktive Vokabelliste
        VocList.clear();
        for ( int i=0; i < nofVocsUnknown; i++ ) {

            // Attributlogik reseten
            VocUnknownList.get(i).resetShowStatus();
            VocList.add(VocUnknownList.get(i));
        }

        // neue Startdaten nach jedem Zyklus setzen
        VocUnknownList.clear();
        // CurrNofVocs is overwritten with the size of the new cycle, so the counts now describe
        // the repeat set only.
        Vocs.CurrNofVocs = nofVocsUnknown;

        // Erste Vokabel ermitteln
        RestOfVocs = Vocs.CurrNofVocs;
        nofVocsUnknown = 0;
        CurrentListPos = new Random().nextInt(RestOfVocs);
        CurrVoc = Vocs.VocList.get(CurrentListPos);
        CurrVoc.VocAttrTestPos = 0;
        if ( !CurrVoc.setFirstVocAttrTestPosition() ) {
            if ( SLPreferences.testMode == SLPreferences.TestMode.GRAMMAR_ONLY ) {
                MsgNoGrammarData ();
                return;
            }
        }

        topFragment.SetTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());

        // 2. Fragment Operation ermitteln und setzen
        determineNextFragment();

        // Titel setzen
        setTrainerTitle();
    }

    /**
     * Screen states of the drill; SUCCESSOUTPUT is set when every item is done, which stops
     * onTouchEvent from advancing any further.
     */
    public enum CurrOp {
        TRANSINPUT,
        GRAMMARSTRINGIN,
        GRAMMARLONGIN,
        RESOUTPUT,
        SUCCESSOUTPUT
    }

    /**
     * Opens an input fragment only while the item still has attributes to test beyond those
     * already correct. Otherwise the bottom fragment and CurrentOperation stay unchanged.
     */
    private void determineNextFragment() {

        if ( CurrVoc.nofVocAttrTest > CurrVoc.nofVocAttrCorrect ) {

            // es stehen noch Attributfragen an
            if (CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).isLong) {
                setFragment(CurrOp.GRAMMARLONGIN);
            } else {
                setFragment(CurrOp.GRAMMARSTRINGIN);
            }
        }
    }

    private void setFragment(CurrOp pnextOperation) {
        // The item and customer data are handed to the fragment before it replaces the holder, and
        // the keyboard is made visible for typed input.
        if ( pnextOperation == CurrOp.GRAMMARSTRINGIN ) {

            bottomAttrStrIn.setCurrVoc(CurrVoc);
            bottomAttrStrIn.setCustData(CustData);

            FragmentTransaction transactionRes = getFragmentManager().beginTransaction();

            transactionRes.replace(R.id.fragment_holder, bottomAttrStrIn, "frag_grammar_string");
            transactionRes.commit();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            bottomAttrStrIn.setTexts();
            // The prompt line shows the attribute type name followed by a question mark.
            successFragment.SetTexts(CustData.getAttrTypeText(CurrVoc.WAID, CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID, false) + "?");
            CurrentOperation = CurrOp.GRAMMARSTRINGIN;
        }
        else if ( pnextOperation == CurrOp.GRAMMARLONGIN ) {
            bottomAttrLongIn.setCurrVoc(CurrVoc);
            bottomAttrLongIn.setCustData(CustData);

            FragmentTransaction transactionRes = getFragmentManager().beginTransaction();

            transactionRes.replace(R.id.fragment_holder, bottomAttrLongIn, "frag_grammar_long");
            // Detaching and attaching the same fragment in one transaction rebuilds its view even
            // when it is already in the holder.
            transactionRes.detach(bottomAttrLongIn);
            transactionRes.attach(bottomAttrLongIn);
            transactionRes.commit();
            getFragmentManager().executePendingTransactions();  // the list view must exist before setList

            // List answers need no keyboard, so it is kept hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            successFragment.SetTexts(CustData.getAttrTypeText(CurrVoc.WAID, CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID, false) + "?");
            CurrentOperation = CurrOp.GRAMMARLONGIN;
        }
        else if ( pnextOperation == CurrOp.RESOUTPUT ) {
            // The result fragment gets the current item so it can show the full solution;
            // RESOUTPUT then makes taps advance to the next item.
            bottomResult.setCurrVoc(CurrVoc);
            bottomResult.setCustData(CustData);

            FragmentTransaction transactionRes = getFragmentManager().beginTransaction();
            transactionRes.replace(R.id.fragment_holder, bottomResult, "frag_result");
            transactionRes.commit();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            CurrentOperation = CurrOp.RESOUTPUT;
        }
    }

    /**
     * Called by an input fragment after the answer has been judged and stored in the attribute's
     * bCorrect. It records the outcome, counts the attribute as tested and then chooses one of
     * three paths: the next attribute after a one-second pause, the end of the item, or the
     * translation round.
     */
    @Override
    public void processGrammarInput() {

        final Handler waitHandler = new Handler();
        String lstrResult = "";

        // Inputverarbeitung und Ermittlung des Ergebnis
        VocAttrItem CurrAttr = CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos);

        // A correct attribute is shown and excluded from IsVocCorrect by marking it IGNORE. A
        // wrong one is shown as false, and the feedback gives the right value: for list answers
        // through CustData, for text answers as the stored string.
        if (CurrAttr.bCorrect) {
            CurrAttr.showAction = VocItem.cAttrAction.DISPLAY;
            CurrAttr.testAction = VocItem.cAttrAction.IGNORE;
            lstrResult = "<html><p>Richtig!</p></html>";
        } else {

            CurrAttr.showAction = VocItem.cAttrAction.DISPLAYFALSE;
            if (CurrentOperation == CurrOp.GRAMMARLONGIN)
                lstrResult = "<html><p>Leider falsch! Richtig ist <strong>" + CustData.retrieveAttrValText(CurrAttr.TypeID, CurrAttr.ValueLong) + "</strong></p></html>";
            else if (CurrentOperation == CurrOp.GRAMMARSTRINGIN)
                lstrResult = "<html><p>Leider falsch! Richtig ist <strong>" + CurrAttr.ValueString + "</strong></p></html>";

        }
        // nofVocAttrTest counts the attributes still to ask; when it reaches zero the item's
        // questions are finished.
        CurrVoc.nofVocAttrTest--;

        if ( CurrVoc.nofVocAttrTest > 0) {

            // Verbleibende Attribute anzeigen und ein weiteres Attribut testen
            CurrVoc.setNextVocAttrTestPosition();

            // nextOp is fixed now, because the delayed runnable compares it with the fragment
            // still on screen.
            if ( CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).isLong ) {
                nextOp = CurrOp.GRAMMARLONGIN;
            } else {
                nextOp = CurrOp.GRAMMARSTRINGIN;
            }

            topFragment.SetTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());
            successFragment.SetTexts(lstrResult);

            // Antwort und Weiter-Button deaktivieren
            if (CurrentOperation == CurrOp.GRAMMARLONGIN) bottomAttrLongIn.disableButtons();
            if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) bottomAttrStrIn.disableButtons();

            waitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    successFragment.InitTexts();

                    // Antwort und Weiter-Button wieder aktivieren
                    if (CurrentOperation == CurrOp.GRAMMARLONGIN) bottomAttrLongIn.enableButtons();
                    if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) bottomAttrStrIn.enableButtons();

                    // If the next attribute uses the same kind of input, the fragment on screen is
                    // refilled in place. Otherwise the fragment is replaced; switching to list
                    // input hides the keyboard first, and setList follows setFragment so the list
                    // view already exists.
                    if (CurrentOperation == nextOp) {
                        // Wenn die nächste Operation der aktuellen entspricht muss der Fragmentinhalt konditionell ersetzt werden
                        if (CurrentOperation == CurrOp.GRAMMARLONGIN) {
                            bottomAttrLongIn.setList(ActivityTrainerGrammar.this);
                            successFragment.SetTexts(CustData.getAttrTypeText(CurrVoc.WAID, CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID, false) + "?");
                        } else if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) {
                            bottomAttrStrIn.setTexts();
                            bottomAttrStrIn.initTexts();
                            successFragment.SetTexts(CustData.getAttrTypeText(CurrVoc.WAID, CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID, false) + "?");
                        }
                    } else {
                        //  Das Fragment muss neu gesetzt werden (neben der index-basierten Inputposition müssen auch die Buttons ernuert werden)
                        if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) {
                            bottomAttrStrIn.initTexts();
                        }
                        if (nextOp == CurrOp.GRAMMARLONGIN) {
                            // Soft-Input ausblenden
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            setFragment(CurrOp.GRAMMARLONGIN);
                            bottomAttrLongIn.setList(ActivityTrainerGrammar.this);

                        } else if (nextOp == CurrOp.GRAMMARSTRINGIN) {

                            setFragment(CurrOp.GRAMMARSTRINGIN);
                        }
                    }

                }
            }, 1000); // 1000 Millisekunden Anzeige-Verzögerung, danach weiter

        } else if ( !CurrVoc.transRemaining() ) {

            // Aktuelle Vokabel endgueltig fertig, neue Vokabel vorbereiten
            topFragment.SetTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());

            // A fully correct item is acknowledged and advanced automatically after one second.
            // Otherwise ShowResult shows the solution and waits for a tap.
            if (CurrVoc.isAllCorrect()) {

                successFragment.SetTexts("Du hast alles richtig!");

                // Noch den Wait-Handler mit dem Durchrattern der Vokabeln dranhaengen
                // Antwort und Weiter-Button deaktivieren
                if (CurrentOperation == CurrOp.GRAMMARLONGIN) bottomAttrLongIn.disableButtons();
                if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) bottomAttrStrIn.disableButtons();

                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        successFragment.InitTexts();

                        // Antwort und Weiter-Button wieder aktivieren
                        if (CurrentOperation == CurrOp.GRAMMARLONGIN) bottomAttrLongIn.enableButtons();
                        if (CurrentOperation == CurrOp.GRAMMARSTRINGIN) bottomAttrStrIn.enableButtons();

                        newAdAndVoc();
                    }
                }, 1000); // 1000 Millisekunden Anzeige-Verzögerung, danach neue Vokabel

            } else {

                // Ergebnisausgabe
                ShowResult();
            }
        }
        else {

            // Die Transuebersetzungsrunde weitermachen
            setFragment(CurrOp.TRANSINPUT);
        }
    }

    /**
     * The keyboard is hidden unless list input was active, where it is already hidden. The switch
     * to RESOUTPUT makes the next tap call newAdAndVoc.
     */
    private void ShowResult( ) {

        if (CurrentOperation != CurrOp.GRAMMARLONGIN) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        setFragment(CurrOp.RESOUTPUT);
        topFragment.updateTransTracking(CurrVoc.getTransText());
        successFragment.SetTexts("Präge Dir Folgendes gut ein!");
    }

    /**
     * Only in GRAMMAR_ONLY mode is an item checked: it is wrong if any attribute not marked IGNORE
     * is not correct. In every other mode this returns true, so no item goes to the repeat list.
     */
    private boolean IsVocCorrect() {

        if (SLPreferences.testMode == SLPreferences.TestMode.GRAMMAR_ONLY) {
            for ( int i=0; i < CurrVoc.nofVocAttr; i++ ) {

                VocAttrItem lVocAttr = CurrVoc.VocAttrList.get(i);
                if ( lVocAttr.testAction == VocItem.cAttrAction.IGNORE ) continue;

                if ( !lVocAttr.bCorrect ) return false;
            }
        }

        return true;
    }

    /**
     * Moves to the next item first and then counts it toward the ad interval, so the ad decision
     * reflects the item just finished.
     */
    private void newAdAndVoc() {

        // Neue Vokabel instanzieren
        newVoc();

        SLPreferences.incrementAdVocCnt(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));

        // Zeige Error bei Adblocker und wenn das Werbeintervall erreicht wurde
        if (!SLVokabelTrainer.isSubscriber) {

            // Adblocker check
            boolean blockAds = false;
            BufferedReader reader = null;
            try {
                // Scans the hosts file for a line containing "admob" that is not a comment. The
                // pattern treats a line of optional leading spaces and then '#' as a comment. A
                // missing or unreadable file leaves blockAds false.
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream("/etc/hosts")));
                String line = reader.readLine();
                while (line != null) {
                    if (line.contains("admob") && (!line.matches("^ *#.*"))) {
                        blockAds = true;
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A match sends the user to the error screen with the EXIT reaction and ends the
            // trainer before any ad logic runs.
            if (blockAds) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityError.class);
                calleractivity.putExtra("CallEnvironment", "AdLoadFailed");
                calleractivity.putExtra("Reaction", "EXIT");
                calleractivity.putExtra("ErrorMsg", "AdBlocker");
                calleractivity.putExtra("SubMsg", "");

                startActivity(calleractivity);
                finish();
                return;
            }
            // ENDE --- Adblocker check --- ENDE
            if ((SLVokabelTrainer.Testing && (SLPreferences.AdVocCnt >= SLVokabelTrainer.glVocAdCntTest)) ||
                    (!SLVokabelTrainer.Testing && (SLPreferences.AdVocCnt >= SLVokabelTrainer.glVocAdCnt))) {

                // A loaded ad is shown together with a toast; closing it runs the onAdClosed
                // listener set in onCreate.
                if (SLVokabelTrainer.mInterstitialAd.isLoaded()) {
                    Toast.makeText(this, Html.fromHtml(SLVokabelTrainer.glAdText), Toast.LENGTH_LONG).show();
                    SLVokabelTrainer.mInterstitialAd.show();
                } else {

                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                    // The cases are matched with contains on the error text set by the ad
                    // listener. NO_FILL, INVALID_REQUEST and "UNDEFINED = n" match none of them
                    // and only lead to the new request below.
                    if (SLVokabelTrainer.adBlockCode.contains("NETWORK_ERROR")) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityError.class);
                        calleractivity.putExtra("CallEnvironment", "AdLoadFailed");
                        calleractivity.putExtra("Reaction", "EXIT");
                        calleractivity.putExtra("ErrorMsg", "NoInternet");
                        calleractivity.putExtra("SubMsg", "NETWORK_ERROR");
                        startActivity(calleractivity);
                        finish();
                    } else if (SLVokabelTrainer.adBlockCode.contains("INTERNAL_ERROR")) {
                        // Internal ad errors are only logged to the error cache, and the cache is
                        // sent at once if the device is online; the drill goes on.
                        ErrTrackItem errRec = new ErrTrackItem("AdLoadFailed", "STAY", "InternalError", "");
                        SLVokabelTrainer.errTrackCache.add(errRec);
                        if (AppStatus.getInstance(this).isOnline()) ActivityError.emptyErrTrackCache();

                    } else if (SLVokabelTrainer.adBlockCode.contains("NONE")) {

                        // Formatting to dd.MM.yyyy and parsing back gives midnight of today, so
                        // the comparison below works per calendar day rather than per moment.
                        String dateString = dateFormat.format(new Date(System.currentTimeMillis()));

                        Date currentLocalDate = null;
                        try {
                            currentLocalDate = dateFormat.parse(dateString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Das AdBlockNoneDate nur einmalig instanzieren, damit der folgende Datumsvergleich nicht auf null erfolgt
                        if (SLVokabelTrainer.adBlockNoneDate == null) SLVokabelTrainer.adBlockNoneDate = currentLocalDate;

                        // Zähler bei Tageswechsel zurücksetzen
                        if (SLVokabelTrainer.adBlockNoneDate.before(currentLocalDate)) {
                            SLVokabelTrainer.adBlockNoneCnt = 0;
                            SLVokabelTrainer.adBlockNoneDate = currentLocalDate;
                        }

                        // Each day allows AdBlockNoneMax items past the threshold without a loaded
                        // ad. For example, with a maximum of 3 the counter goes 0→1→2→3, and the
                        // fourth such item leads to the error screen.
                        if ((SLVokabelTrainer.adBlockNoneCnt < SLVokabelTrainer.AdBlockNoneMax)) {
                            SLVokabelTrainer.adBlockNoneCnt++;
                        } else {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            Intent calleractivity = new Intent(ActivityTrainerGrammar.this, ActivityError.class);
                            calleractivity.putExtra("CallEnvironment", "AdLoadFailed");
                            calleractivity.putExtra("Reaction", "EXIT");
                            calleractivity.putExtra("ErrorMsg", "NONE");
                            calleractivity.putExtra("SubMsg", "AdBlockNoneMax");

                            startActivity(calleractivity);
                            finish();
                        }
                    }
                    // Runs in every case where no ad was loaded, including after the error screen
                    // was started, so a new ad is requested.
                    SLVokabelTrainer.requestNewInterstitial();
                }
            }
        }
    }

    /**
     * Fills the toolbar. The restriction text shows only when a chapter is chosen, it matches
     * RestraintCID and both range bounds are positive. The second line shows correct/total items,
     * or stays empty while Vocs is still null, as in the first call from onCreate.
     */
    private void setTrainerTitle() {
        slToolbar.setTvFirstLineLeft( SLPreferences.sharedChapterText );
        slToolbar.setTvFirstLineRestraint( "" );
        if ((!SLPreferences.sharedCID.contentEquals("0")) &&
                SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID) &&
                SLPreferences.VocIdVon > 0 &&
                SLPreferences.VocIdBis > 0) {
            slToolbar.setTvFirstLineRestraint( SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis );
        }
        String lstrSecLineLeft;
        if ( this.Vocs == null )
            lstrSecLineLeft = "";
        else
            lstrSecLineLeft = Integer.toString(Vocs.nofCorrVocs) + "/" + Integer.toString(Vocs.nofVocs) + " korrekt";
        slToolbar.setTvSecLineLeft( lstrSecLineLeft );
        String lstrSecLineRight = "";
        if ( SLVokabelTrainer.offline ) lstrSecLineRight = "offline";
        slToolbar.setTvSecLineStatus( lstrSecLineRight );
    }

    /**
     * Files the finished item as correct or repeatable, removes it from the list and then picks
     * the next item at random, starts a repeat cycle, or opens the end screen.
     */
    private void newVoc(){

        if (!IsVocCorrect()){

            VocUnknownList.add(CurrVoc);
            nofVocsUnknown++;
        } else {  Vocs.nofCorrVocs++;
                  setTrainerTitle();
        }

        // Removal uses CurrentListPos, which must still point at CurrVoc; the list shrinks by one,
        // in step with RestOfVocs.
        VocList.remove(CurrentListPos);
        RestOfVocs--;

        // With no items left and none wrong, the drill is complete and SUCCESSOUTPUT stops further
        // taps. If items were wrong, they start the next cycle.
        if ( RestOfVocs == 0 && nofVocsUnknown == 0 ) {
            Intent CIntent = new Intent(ActivityTrainerGrammar.this, ActivityEnd.class);
            startActivity(CIntent);
            CurrentOperation = CurrOp.SUCCESSOUTPUT;
        } else if ( RestOfVocs == 0 && nofVocsUnknown > 0) {
            reinitializeTrainerInput();
        } else if ( RestOfVocs > 0 ) {
            // Nächste Vokabel zufällig aus den verbleibenden wählen
            CurrentListPos = new Random().nextInt(RestOfVocs);
            CurrVoc = VocList.get(CurrentListPos);
            CurrVoc.VocAttrTestPos = 0;
            if ( !CurrVoc.setFirstVocAttrTestPosition() ) {
                if (SLPreferences.testMode == SLPreferences.TestMode.GRAMMAR_ONLY) {
                    MsgNoGrammarData ();
                    return;
                }
            }
            determineNextFragment();
            topFragment.SetTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());
        }

    }
}
