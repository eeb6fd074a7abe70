/*
 * Runs a vocabulary drill screen in which the user types the translations of a chapter's words,
 * one word at a time. onCreate builds the screen and then loads the customer data and the chapter
 * XML on a background thread, which reports back through threadHandler with 1 for success or 0 for
 * failure. Each word is drawn at random from VocList and the input field checks every keystroke.
 * When a word's translations are all right, a success text shows for one second; otherwise a
 * result grid shows until a tap. Words not judged correct go into VocUnknownList and become the
 * next round, and ActivityEnd starts once none remain. Non-subscribers get an interstitial ad
 * every so many words, coordinated through static fields of SLVokabelTrainer.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ActivityTrainerTrans extends AppCompatActivity {

    /**
     * Mode of the lower screen area. CurrentOperation is set to TRANSINPUT while typing, RESOUTPUT
     * while the result grid shows and SUCCESSOUTPUT once the session ends. onTouchEvent and the
     * ad-close listener both branch on it.
     */
    public enum CurrOp {
        TRANSINPUT, GRAMMARSTRINGIN, GRAMMARLONGIN, RESOUTPUT, SUCCESSOUTPUT;
    }

    /**
     * Shown just before the background load thread starts and dismissed in threadHandler,
     * whichever result the load reports.
     */
    SLProgressDialog ringProgressDialog = null;

    public CustData CustData;
    private ChapterVocs Vocs;

    public SLErrorHandling errorHandling;

    SLPreferences sharedContent = null;

    /**
     * Holds the words still to ask in the current round. After loading it is the very same list
     * object as Vocs.VocList, so removals here also change Vocs. RestOfVocs must always equal its
     * size, because random positions are drawn from 0 to RestOfVocs-1.
     */
    public ArrayList<VocItem> VocList;
    public int RestOfVocs;

    /**
     * Collects the words judged incorrect in the current round, and nofVocsUnknown counts them.
     * reinitializeTrainerInput turns this list into the next round.
     */
    public ArrayList<VocItem> VocUnknownList;
    public int nofVocsUnknown;

    /**
     * CurrVoc is always the VocList entry at CurrentListPos. newVoc removes by that index, so the
     * two must be changed together.
     */
    public VocItem CurrVoc;
    public int CurrentListPos;

    private EditText et_trans_input;
    private TextView tv_trans;
    private TextView tv_voc;
    private TextView tv_counter;
    private RelativeLayout rl_input;
    GridView gv_result;
    TextView tv_success;
    TextView tv_info;

    private ImageButton ib_next;

    private CurrOp CurrentOperation;
    private CurrOp nextOp;

    SLToolbar slToolbar = null;

    /**
     * bOnCreate is true from the start of onCreate until the load result is handled, and onResume
     * skips the billing check during that time. bAddClosed makes the next onResume after an ad
     * closes skip it as well.
     */
    boolean bOnCreate = false;
    private boolean bAddClosed = false;

    SLPurchases slPurchases = new SLPurchases();

    /**
     * Created without a Looper argument, so it handles messages on the thread that builds the
     * activity. This lets the background loader hand UI work back to that thread. Message 1 means
     * the customer and vocabulary DOMs both loaded.
     */
    Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The exception is swallowed so that the result is still handled if the dialog can no
            // longer be dismissed.
            try {ringProgressDialog.dismiss();} catch (IllegalArgumentException e) {}

            if(msg.what == 1) {
                // Shares the list rather than copying it. Later code reads both VocList and
                // Vocs.VocList and expects the same entries.
                VocList = Vocs.VocList;
                initializeTrainerInput();
                bOnCreate = false;

                // The flag is cleared after the purchase dialog starts, so the expiry notice
                // appears once per flag set.
                if(SLVokabelTrainer.licenseExpired) {
                    Intent intent = new Intent(ActivityTrainerTrans.this, ActivityMsgWithPurchaseDlg.class);
                    intent.putExtra("Purpose","expired");
                    startActivity(intent);
                    SLVokabelTrainer.licenseExpired = false;
                }
            }
            else {
                // Load failure: hide the keyboard, show the no-internet error screen, then close
                // the trainer.
                ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);

                Intent intent = new Intent(ActivityTrainerTrans.this, ActivityError.class);
                intent.putExtra("CallEnvironment", "TrainerActivity");
                intent.putExtra("Reaction", "STAY");
                intent.putExtra("ErrorMsg", "NoInternet");
                startActivity(intent);
                bOnCreate = false;
                finish();
            }



        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trainer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each case starts another screen. The support case fills in a prefilled email intent.
            case R.id.action_subscribe:
                Intent intent = new Intent(this, ActivityPurchaseDlg.class);
                intent.putExtra("Purpose", "NewSubscription");
                startActivity(intent);
                break;
            case R.id.action_hilfe:
                String classname = this.getLocalClassName();
                Bundle b = new Bundle();
                b.putString("Activity", classname);
                Intent i = new Intent(this, ActivityHelp.class);
                i.putExtras(b);
                startActivity(i);
                break;
            // Choosing another book is only possible outside offline mode. While offline, a dialog
            // asks whether to leave offline mode, and only the positive button acts: it clears the
            // flag, saves it and opens the book screen.
            case R.id.action_book:
                final Intent bookIntent = new Intent(this, ActivityMainBook.class);
                if (SLVokabelTrainer.offline) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                SLVokabelTrainer.offline = false;
                                SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), SLVokabelTrainer.offline);
                                startActivity(bookIntent);
                                break;
                            }
                        }
                    };
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(Html.fromHtml("<html><p>Um ein anderes Buch auszuwählen musst du den Offlinebetrieb beenden</p>" +
                            "<p>Möchtest du den Offlinebetrieb beenden?</p></html>"));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", dialogClickListener);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dialogClickListener);
                    alertDialog.show();
                }
                else {
                    // Before the book screen opens, the stored source and chapter are reset to "0"
                    // and empty text, so a fresh selection is needed.
                    SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    startActivity(bookIntent);
                }
                break;
            case R.id.action_support:
                final String MY_EMAIL_ADDRESS = "contact@vocab-support.example";

                String[] recipients = new String[1];
                recipients[0] = MY_EMAIL_ADDRESS;

                // The help text depends on this activity's class name, which goes into the email
                // body.
                String cn = this.getLocalClassName();
                String helptxt = HelpData.emailMessageText(cn);

                // Build an ACTION_SEND intent.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // Add the email addresses.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

                // Add the email subject.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Beispielverlag Latein Vokabelapp Meldung");

                // Set the email type.
                emailIntent.setType("text/plain");

                // Add the default contents of the email.
                emailIntent.putExtra(Intent.EXTRA_TEXT, helptxt);

                startActivity(emailIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bOnCreate = true;
        // Billing state is checked on every creation, and the subscription status is refreshed
        // only if the billing service is already bound.
        SLPurchases.checkBillingComponentsState(this, "Chapter");

        if(SLVokabelTrainer.serviceBound) {
            slPurchases.setSubscriptionStatus(this);
        }

        CustData = new CustData();
        errorHandling = new SLErrorHandling();

        sharedContent = new SLPreferences(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));

        setContentView(R.layout.activity_trainer_transin);

        tv_voc = (TextView)findViewById(R.id.tv_voc);
        tv_trans = (TextView)findViewById(R.id.tv_trans);

        tv_success= (TextView)findViewById(R.id.successText);
        tv_counter = (TextView)findViewById(R.id.tv_counter);

        ib_next = (ImageButton)findViewById(R.id.ib_next);


        et_trans_input = (EditText)findViewById(R.id.et_trans_input);
        // The visible-password variation together with the no-suggestions flag stops most
        // keyboards from suggesting or autocorrecting words, so the text checked is exactly what
        // was typed.
        et_trans_input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        rl_input = (RelativeLayout)findViewById(R.id.rl_input);

        gv_result = (GridView)findViewById(R.id.gv_result);

        tv_info = (TextView)findViewById(R.id.tv_info);

        slToolbar = new SLToolbar(this);

        setTrainerTitle();

        //No ads for subscribers
        if (!SLVokabelTrainer.isSubscriber) {
            // Create an Interstitial Ad and set it to the member variable of the Global Class
            SLVokabelTrainer.mInterstitialAd = new InterstitialAd(this);
            // The ad unit depends on which app variant is running.
            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App) {
                SLVokabelTrainer.mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID_1");
            } else if (SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
                SLVokabelTrainer.mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID_2");
            }


            //Set AdListener to the global InterstitialAd
            SLVokabelTrainer.mInterstitialAd.setAdListener(new AdListener() {
                // Runs when the user dismisses the ad. It sets bAddClosed so the resulting
                // onResume does no billing work, loads the next ad, and restarts the word counter
                // at zero. It shows the keyboard again if the user was typing.
                @Override
                public void onAdClosed() {
                    SLVokabelTrainer.adBlockCode = "NONE";

                    bAddClosed = true;

                    //Request the next Interstitial Ad
                    SLVokabelTrainer.requestNewInterstitial();

                    //set ad counter to 0
                    SLPreferences.initAdVocCnt(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));

                    if (CurrentOperation == CurrOp.TRANSINPUT) {
                        ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.showSoftInput(et_trans_input, 0);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Maps the ad library error code to a text in adBlockCode. newAdAndVoc later
                    // reads it with contains() to pick its reaction. An unknown code is stored
                    // with its number appended, for example "UNDEFINED = 7".
                    if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                        SLVokabelTrainer.adBlockCode = "INTERNAL_ERROR";
                    } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                        SLVokabelTrainer.adBlockCode = "INVALID_REQUEST";
                    } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        SLVokabelTrainer.adBlockCode = "NETWORK_ERROR";
                    } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        SLVokabelTrainer.adBlockCode = "NO_FILL";
                    } else {
                        SLVokabelTrainer.adBlockCode = "UNDEFINED = " + String.valueOf(errorCode);
                    }

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    SLVokabelTrainer.adBlockCode = "OK";
                }
            });

            // "NONE" marks that no load result has arrived yet for the new request.
            SLVokabelTrainer.adBlockCode = "NONE";
            SLVokabelTrainer.requestNewInterstitial();
        }

        // With no connection and offline mode off, the trainer cannot get its words, so it goes
        // straight to the error screen.
        if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
            Intent intent = new Intent(this, ActivityError.class);
            intent.putExtra("CallEnvironment", "TrainerActivity");
            intent.putExtra("Reaction", "STAY");
            intent.putExtra("ErrorMsg", "NoInternet");
            startActivity(intent);
            bOnCreate = false;
            finish();
        } else {
            // Network and parsing run off the main thread. Customer data loads first because
            // getDomData passes CustData into ChapterVocs. The first failure sends 0 and stops,
            // and 1 is sent only when both loads succeed.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    //Load customer and voc DOMs off the main thread
                    synchronized (this) {
                        if (!CustData.getDom(errorHandling)) {
                            threadHandler.sendEmptyMessage(0);
                            return;
                        } else if (!getVocDom()) {
                            threadHandler.sendEmptyMessage(0);
                            return;
                        } else
                            threadHandler.sendEmptyMessage(1);
                    }
                }
            };
            Thread thread = new Thread(runnable);
            // The dialog is shown before the thread starts, so threadHandler always has a shown
            // dialog to dismiss.
            ringProgressDialog = new SLProgressDialog(this);
            ringProgressDialog.show();
            thread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the chapter screen and closes the trainer, rather than returning to
        // whatever screen came before.
        Intent intent = new Intent(ActivityTrainerTrans.this, ActivityChapter.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the result grid is showing, lifting a finger anywhere advances to the next word.
        // Checking ACTION_UP only means one tap advances exactly once.
        if (CurrentOperation == CurrOp.RESOUTPUT && event.getActionMasked() == MotionEvent.ACTION_UP) {
            newAdAndVoc();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //getting back from the ad needs to be excluded
        if(bOnCreate || bAddClosed) {
            bAddClosed = false;
            return;
        }

        //Called whenever you get back to this screen
        SLPurchases.checkBillingComponentsState(this, "Trainer");

        if(SLVokabelTrainer.serviceBound) {
            slPurchases.setSubscriptionStatus(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the toolbar. The first line shows the chapter text and, if a word range is stored for
     * this chapter, that range. The second line shows the correct count and the offline status.
     */
    private void setTrainerTitle() {

        slToolbar.setTvFirstLineLeft(SLPreferences.sharedChapterText);

        slToolbar.setTvFirstLineRestraint("");

        // The range applies only if the stored chapter is not "0", the restraint was set for that
        // same chapter and both bounds are positive. For example, sharedCID "12", RestraintCID 12,
        // VocIdVon 5 and VocIdBis 9 show "VocTxtVon -> VocTxtBis".
        if (!SLPreferences.sharedCID.contentEquals("0") && SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID)) {
            if (SLPreferences.VocIdVon > 0 && SLPreferences.VocIdBis > 0) {
                slToolbar.setTvFirstLineRestraint(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis);
            }
        }

        String nofCorrVocsStr;
        // Vocs is still null when onCreate calls this before loading finishes, so the count stays
        // blank.
        if (Vocs == null) {
            nofCorrVocsStr = "";
        }
        else {
            // For example, 3 correct out of 10 words gives "3/10 korrekt".
            nofCorrVocsStr = Integer.toString(Vocs.nofCorrVocs) + "/" + Integer.toString(Vocs.nofVocs) + " " + "korrekt";
        }

        slToolbar.setTvSecLineLeft(nofCorrVocsStr);

        String SettingsStatus;
        if (SLVokabelTrainer.offline)
            SettingsStatus = "offline";
        else
            SettingsStatus = "";
        slToolbar.setTvSecLineStatus(SettingsStatus);
    }

    /**
     * Starts a new round made of only the words missed so far. It is called only when
     * nofVocsUnknown is greater than zero, which the random draw below needs because nextInt
     * requires a positive bound.
     */
    private void reinitializeTrainerInput() {
        //Set unknown vocs-list as new voclist in chapter vocs instance
        VocList.clear();

        for (int i = 0; i < nofVocsUnknown; i++) {
            // Resets each missed word's display state so that it is asked from the start again.
            VocUnknownList.get(i).resetShowStatus();
            VocList.add(VocUnknownList.get(i));
        }

        VocUnknownList.clear();

        // The round shrinks to the missed words. For example, 10 words with 3 missed gives a next
        // round of 3, and RestOfVocs counts down from there.
        Vocs.CurrNofVocs = nofVocsUnknown;
        RestOfVocs = Vocs.CurrNofVocs;
        nofVocsUnknown = 0;

        //Initializations for new round
        Random random = new Random();
        CurrentListPos = random.nextInt(RestOfVocs);
        CurrVoc = Vocs.VocList.get(CurrentListPos);
        CurrVoc.VocAttrTestPos = 0;

        setTopTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());

        // The input area only appears if the word still has translations left to answer.
        if (CurrVoc.nofTrans > CurrVoc.nofTransCorrect) {
            configureBottomUI(CurrOp.TRANSINPUT);
        }

        setTrainerTitle();
    }

    /**
     * Fills Vocs from the chapter XML and returns false on any failure. Offline, the XML comes
     * from the strings cached per chapter; online, it comes from a request to getvocdom.php. It
     * runs on the background loader thread and must follow a successful CustData load.
     */
    public boolean getVocDom() {
        if (errorHandling == null) {
            return false;
        }

        String resultStr;

        if(SLVokabelTrainer.offline) {
            resultStr = "";

            // The loop does not stop at a match, so if a chapter ID appears twice the last entry
            // wins.
            for (int i = 0; i < SLVokabelTrainer.nofChapter; i++) {
                VocDomString vocDomString = SLVokabelTrainer.VocDomStringList.get(i);
                if(vocDomString.ChapterID == Integer.parseInt(SLPreferences.sharedCID))
                    resultStr = vocDomString.DomString;
            }
            // An empty string means no cached XML exists for the stored chapter.
            if (resultStr.isEmpty())
                return false;
        }
        else {
            String result = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The request names the app, the level and the chapter whose words are wanted.
            nameValuePairs.add(new BasicNameValuePair("VC", String.valueOf(42)));
            nameValuePairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            nameValuePairs.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            nameValuePairs.add(new BasicNameValuePair("ChapterID", SLPreferences.sharedCID));
            nameValuePairs.add(new BasicNameValuePair("pgpkey", ""));

            BaseNetworking getVocDom = new BaseNetworking(nameValuePairs, "getvocdom.php");
            // On a failed request, the details are left in errorHandling for the caller.
            if (!getVocDom.run(errorHandling, false)) {
                return false;
            }

            result = getVocDom.getResult();

            if (result == null)
                return false;
            else if (result.isEmpty())
                return false;
            else
                resultStr = result;
        }

        Document doc = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Don't resolve external entities
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            // The XML text is turned into UTF-8 bytes before the parser reads it.
            doc = builder.build(new ByteArrayInputStream(resultStr.getBytes("UTF-8")));
        }
        catch (JDOMException e) {
            SLErrorHandling.SetJDomError("Trainer VocDOM CID " + SLPreferences.sharedCID + " " + e.getMessage());
            return false;
        }
        catch (IOException e) {
            SLErrorHandling.SetJDomError("IO Trainer VocDOM CID " + SLPreferences.sharedCID + " " + e.getMessage());
            return false;
        }

        // Even XML that parses can carry an error status, and true here means error.
        if(errorHandling.CheckStatusforError(doc, resultStr)) {
            return false;
        }
        if (doc == null) {
            return false;
        }

        getDomData(doc);

        return true;
    }

    private void getDomData(Document doc) {
        // Reverse direction is used only when the test is not grammar-only, and the flag goes to
        // ChapterVocs as its third argument.
        if(SLPreferences.LangDir.contentEquals("Reverse") && SLPreferences.testMode != SLPreferences.TestMode.GRAMMAR_ONLY)
            Vocs = new ChapterVocs(doc, CustData, true);
        else
            Vocs = new ChapterVocs(doc, CustData, false);

        // Sized to the round so that a round where every word is missed needs no growth.
        VocUnknownList = new ArrayList<VocItem>(Vocs.CurrNofVocs);
    }

    /**
     * Runs once on the main thread after a successful load. It resets the counters, picks the
     * first word at random and installs the input listeners. If CurrNofVocs is zero, nextInt
     * throws an IllegalArgumentException.
     */
    private void initializeTrainerInput() {
        RestOfVocs = Vocs.CurrNofVocs; //Number remaining of Voc the List
        nofVocsUnknown = 0; //Number of Voc on the second List

        //Initializations
        Vocs.nofCorrVocs = 0;

        Random random = new Random();
        CurrentListPos = random.nextInt(RestOfVocs);
        CurrVoc = Vocs.VocList.get(CurrentListPos);
        CurrVoc.VocAttrTestPos = 0;

        setTopTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());

        // Checks the whole input when the button is pressed. A wrong answer updates the word's
        // state and shows the results. A right answer shows the results if no translations remain,
        // and otherwise clears the field for the next translation. The condition is the same as
        // "not correct or nothing remaining".
        ib_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean c = CurrVoc.TestTransCorrectEx(et_trans_input.getText().toString());

                if(!c) {
                    CurrVoc.UpdateTransActionAfterCancel();
                }


                if((c && !CurrVoc.transRemaining()) || !c) {
                    nextActionTransIn(CurrOp.RESOUTPUT, et_trans_input.getText().toString());
                }
                else {
                    nextActionTransIn(CurrOp.TRANSINPUT, "");
                }
            }
        });

        // Checks the text after every change, so a matching translation is accepted without
        // pressing the button.
        et_trans_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field elsewhere fires this listener with empty text, and the early
                // return keeps that from being judged.
                if(s.length() == 0)
                    return;

                // The second argument is true in Reverse direction, for example when the user is
                // typing the foreign word.
                if(CurrVoc.TestTransCorrect(s.toString(), SLPreferences.LangDir.contentEquals("Reverse"))) {
                    if(!CurrVoc.transRemaining()) {
                        nextActionTransIn(CurrOp.RESOUTPUT, "");
                    }
                    else {
                        tv_counter.setText(CurrVoc.getTransCountLabel());
                        // Clearing the field triggers this listener once more, which the length
                        // check above ignores.
                        et_trans_input.setText("");
                        nextActionTransIn(CurrOp.TRANSINPUT, "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Gets focus back whenever the field loses it, so typing always goes to the input.
        et_trans_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    et_trans_input.requestFocus();
                }
            }
        });

        // Returning true consumes the touch, so a tap on the grid advances the same way as a tap
        // elsewhere via onTouchEvent.
        gv_result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    newAdAndVoc();
                }

                return true;
            }
        });

        if(CurrVoc.nofTrans > CurrVoc.nofTransCorrect)
            configureBottomUI(CurrOp.TRANSINPUT);

        setTrainerTitle();

    }

    public void updateTopTransTracking(String transString) {
        tv_trans.setText(Html.fromHtml(transString));
    }

    /**
     * Moves the screen to the next state. TRANSINPUT refreshes the translation tracking and
     * empties the input. RESOUTPUT either shows success and advances after a delay, or shows the
     * result grid.
     */
    public void nextActionTransIn(CurrOp NewOp, String inputText) {

        if(NewOp == CurrOp.TRANSINPUT) {
            updateTopTransTracking(CurrVoc.getTransText());
            setTransInputTexts();
        }


        if(NewOp == CurrOp.RESOUTPUT) {
            if(CurrVoc.isAllCorrect()) {
                // Created on the main thread, so the delayed step runs there.
                final Handler handler = new Handler();
                updateTopTransTracking(CurrVoc.getTransText());

                tv_success.setText("Du hast alles richtig!");
                // Disabling the button for the 1000 ms delay stops a second press from advancing
                // twice.
                ib_next.setEnabled(false);

                //Show the next voc after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv_success.setText("");
                        ib_next.setEnabled(true);
                        et_trans_input.setText("");
                        newAdAndVoc();
                    }
                }, 1000);


            }
            else {
                et_trans_input.setText("");

                ShowResult();
            }
        }
    }

    //Shows the result list when the translations were not all correct
    private void ShowResult() {
        configureBottomUI(CurrOp.RESOUTPUT);

        updateTopTransTracking(CurrVoc.getTransText());

        tv_success.setText("Präge Dir Folgendes gut ein!");
    }

    /**
     * In TRANS_ONLY mode or Reverse direction, a word counts as correct only if every translation
     * is marked correct. In any other combination it counts as correct. For example, three
     * translations with one unmarked in TRANS_ONLY mode return false.
     */
    private boolean IsVocCorrect() {
        if(SLPreferences.testMode == SLPreferences.TestMode.TRANS_ONLY) {
            for (int i = 0; i < CurrVoc.nofTrans; i++) {
                if (!CurrVoc.TransList.get(i).bCorrect) {
                    return false;
                }
            }
        }

        //Test if all translations are correct
        if(SLPreferences.LangDir.contentEquals("Reverse")) {
            for (int i = 0; i < CurrVoc.nofTrans; i++) {
                if (!CurrVoc.TransList.get(i).bCorrect) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Moves to the next word first, then counts it toward the ad. For non-subscribers it then
     * checks the hosts file and the ad state.
     */
    private void newAdAndVoc() {
        newVoc();

        //Increment global variable with the number of new vocs to be answered in order to show an interstitial ad
        SLPreferences.incrementAdVocCnt(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE));

        if(SLVokabelTrainer.isSubscriber) {
            return;
        }

        //Look for ad blocking entries in the hosts file
        boolean blockAds = false;
        try {
            File file = new File("/etc/hosts");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = br.readLine();
            while (line != null) {
                if (line.contains("admob") && !line.matches("^ *#.*")) {
                    blockAds = true;
                    break;
                }
                line = br.readLine();
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A matching hosts entry ends the trainer with the ad-blocker error screen.
        if(blockAds) {
            //Provoke display of ErrTrackActivity
            ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);

            Intent intent = new Intent(ActivityTrainerTrans.this, ActivityError.class);
            intent.putExtra("CallEnvironment", "AdLoadFailed");
            intent.putExtra("Reaction", "EXIT");
            intent.putExtra("ErrorMsg", "AdBlocker");
            intent.putExtra("SubMsg", "");
            startActivity(intent);
            finish();
            return;
        }

        //Display interstitial ad only after x voc have been shown
        if( (SLVokabelTrainer.Testing && SLPreferences.AdVocCnt >= SLVokabelTrainer.glVocAdCntTest) || (!SLVokabelTrainer.Testing && SLPreferences.AdVocCnt >= SLVokabelTrainer.glVocAdCnt)) {

            // The keyboard is hidden before the ad shows, and the ad-close listener shows it again
            // if the user was typing.
            if (SLVokabelTrainer.mInterstitialAd.isLoaded()) {
                //Show the interstitial ad
                if (SLVokabelTrainer.glAdText != null)
                    Toast.makeText(this, Html.fromHtml(SLVokabelTrainer.glAdText), Toast.LENGTH_LONG).show();

                ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);
                SLVokabelTrainer.mInterstitialAd.show();
            } else {

                // The date format holds only the day.
                DateFormat DF_DATE = new SimpleDateFormat("dd.MM.yyyy");

                // A failed load because of the network ends the trainer with the no-internet
                // error.
                if (SLVokabelTrainer.adBlockCode.contains("NETWORK_ERROR")) {
                    // Provoke display of ErrTrackActivity
                    ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);

                    Intent intent = new Intent(ActivityTrainerTrans.this, ActivityError.class);
                    intent.putExtra("CallEnvironment", "AdLoadFailed");
                    intent.putExtra("Reaction", "EXIT");
                    intent.putExtra("ErrorMsg", "NoInternet");
                    intent.putExtra("SubMsg", "NETWORK_ERROR");
                    startActivity(intent);
                    finish();

                } else if (SLVokabelTrainer.adBlockCode.contains("INTERNAL_ERROR")) {
                    // An internal ad error only records an error entry and the trainer continues.
                    // The cache is flushed right away if the device is online.
                    ErrTrackItem item = new ErrTrackItem("AdLoadFailed", "STAY", "InternalError", "");
                    SLVokabelTrainer.errTrackCache.add(item);

                    if (AppStatus.getInstance(this).isOnline() == true) {
                        ActivityError.emptyErrTrackCache();
                    }
                } else if ((SLVokabelTrainer.adBlockCode.contains("NONE"))) {
                    //Check date
                    String currentLocalDateStr = DF_DATE.format(new Date(System.currentTimeMillis()));
                    // Parsing the formatted text back drops the time of day, so all calls on one
                    // day yield the same midnight date for comparison.
                    Date currentLocalDate = null;
                    try {
                        currentLocalDate = DF_DATE.parse(currentLocalDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The first call sets the stored date. On a later day the stored date is
                    // earlier, so the daily counter restarts.
                    if(SLVokabelTrainer.adBlockNoneDate == null)
                        SLVokabelTrainer.adBlockNoneDate = currentLocalDate;
                    if (SLVokabelTrainer.adBlockNoneDate.before(currentLocalDate)) {
                        //First reset the counter
                        SLVokabelTrainer.adBlockNoneCnt = 0;
                        SLVokabelTrainer.adBlockNoneDate = currentLocalDate;
                    }
                    // Allows a limited number of ad checks per day with no result yet. With a
                    // limit of 3, counts 0, 1 and 2 are allowed and increment, and the next such
                    // check ends the trainer.
                    if (SLVokabelTrainer.adBlockNoneCnt < SLVokabelTrainer.AdBlockNoneMax) {

                        SLVokabelTrainer.adBlockNoneCnt++;

                    } else {
                        //Provoke display of ErrTrackActivity
                        ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);

                        Intent intent = new Intent(ActivityTrainerTrans.this, ActivityError.class);
                        intent.putExtra("CallEnvironment", "AdLoadFailed");
                        intent.putExtra("Reaction", "EXIT");
                        intent.putExtra("ErrorMsg", "NONE");
                        intent.putExtra("SubMsg", "AdBlockNoneMax");
                        startActivity(intent);
                        finish();

                    }
                }

                // A new ad is requested whenever the ad was not ready, including after an error
                // screen has started.
                SLVokabelTrainer.requestNewInterstitial();

            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Juicy Part">
    private void setTransInputTexts() {
        // Guards let this run before the word or view is set.
        if(CurrVoc != null && tv_counter != null) {
            tv_counter.setText(CurrVoc.getTransCountLabel());
        }

        et_trans_input.setText("");
    }

    private void setTopTexts(String vocText, String transText) {

        tv_voc.setText(Html.fromHtml(vocText));
        tv_trans.setText(Html.fromHtml(transText));
    }

    /**
     * Switches the lower area between the typing field with keyboard and the result grid, and
     * records the new mode in CurrentOperation.
     */
    private void configureBottomUI(CurrOp op) {
        if(op == CurrOp.TRANSINPUT) {
            ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager inputMgrTrans = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgrTrans.showSoftInput(et_trans_input, 0);
            rl_input.setVisibility(View.VISIBLE);
            et_trans_input.setVisibility(View.VISIBLE);
            et_trans_input.setEnabled(true);
            gv_result.setVisibility(View.GONE);
            tv_info.setText("");

            tv_success.setText("Gib eine Übersetzung ein!");

            CurrentOperation = CurrOp.TRANSINPUT;

            setTransInputTexts();

        }
        else if(op == CurrOp.RESOUTPUT) {
            ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputMgrOut = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgrOut.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

            rl_input.setVisibility(View.GONE);

            ArrayList<String> colTrans = new ArrayList<String>();
            ArrayList<String> colVoc = new ArrayList<String>();

            // Fills the translation and word columns and returns the row count that the adapter
            // uses.
            int cnt = CurrVoc.ConstructResultText(CustData, colTrans, colVoc);

            ResultTransRowAdapter adapter = new ResultTransRowAdapter(this, colTrans, colVoc, cnt);

            gv_result.setAdapter(adapter);
            gv_result.setVisibility(View.VISIBLE);
            tv_info.setText("Weiter -> Irgendwo auf den Bildschirm tippen");

            CurrentOperation = CurrOp.RESOUTPUT;
        }

    }
    // </editor-fold>




    // <editor-fold defaultstate="collapsed" desc="Processing of finished list">
    private void newVoc() {
        // Sorts the current word into the missed list or the correct count, then removes it from
        // the round. It then ends the session, starts a new round of missed words or picks another
        // word.
        if(IsVocCorrect() == false) {
            VocUnknownList.add(CurrVoc);
            nofVocsUnknown++;
        }
        else {
            Vocs.nofCorrVocs++;
            setTrainerTitle();
        }

        // Removing by index leaves the word object alive in VocUnknownList when it was missed.
        VocList.remove(CurrentListPos);

        RestOfVocs--;
        //Initializations for new round or conclusion
        if(RestOfVocs == 0 && nofVocsUnknown == 0) {
            // Every word was correct, so the keyboard is hidden and the end screen starts. This
            // activity is not finished here.
            ActivityTrainerTrans.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ActivityTrainerTrans.this.getCurrentFocus().getWindowToken(), 0);

            Intent intent = new Intent(ActivityTrainerTrans.this, ActivityEnd.class);
            startActivity(intent);
            CurrentOperation = CurrOp.SUCCESSOUTPUT;
            return;
        }
        else if(RestOfVocs == 0 && nofVocsUnknown > 0) {
            // The round is used up but some words were missed, so they are asked again.
            reinitializeTrainerInput();
            return;
        }
        else if(RestOfVocs > 0) {
            Random random = new Random();
            // Picks among the remaining entries. For example, RestOfVocs 4 yields a position from
            // 0 to 3.
            CurrentListPos = random.nextInt(RestOfVocs);
            CurrVoc = VocList.get(CurrentListPos);
            CurrVoc.VocAttrTestPos = 0;
            if(CurrVoc.nofTrans > CurrVoc.nofTransCorrect)
                configureBottomUI(CurrOp.TRANSINPUT);

            setTopTexts(CurrVoc.getVocText(CustData), CurrVoc.getTransText());
        }

    }
    // </editor-fold>
}
