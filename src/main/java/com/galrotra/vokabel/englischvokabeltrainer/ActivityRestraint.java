/*
 * Lets the user narrow the current chapter to a range of vocabulary in two picks: first a start
 * word, then an end word, each chosen from a suggestion list filtered by the typed text. onCreate
 * shows a progress dialog and starts a worker thread that loads customer data and the chapter's
 * vocabulary XML, from the offline cache or the server. The worker reports to threadHandler with
 * message 1 on success or 0 on failure; the handler then builds the searchable list or opens the
 * error screen. processOnTextChanged and onItemClick both need Vocs, which only a successful
 * getVocDom sets. The second pick stores the range in shared preferences and closes the activity.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ActivityRestraint extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The two steps of the range selection: VON picks the start word, BIS picks the end word.
     */
    enum VonBisMode { VON,BIS }

    /**
     * Starts as VON in onCreate; onItemClick moves it to BIS, and onBackPressed moves it back to
     * VON.
     */
    VonBisMode currMode;                        // modus: von, bis,

    EditText et_vonbis;
    TextView tv_vonbis;
    ListView lv_suggestion;
    private ArrayAdapter<String> adapter;

    public SLErrorHandling errorHandling;

    /**
     * Chapter vocabulary built by getVocDom on the worker thread; its CurrVocSelection is the list
     * that suggestion row positions index into.
     */
    private ChapterVocs Vocs;

    int VocIDVon;
    int VocIDBis;
    String VocTxtBis;
    String VocTxtVon;
    /**
     * -1 until a start word is picked; RankVon is passed to createCurrVocSelection with every
     * typed text, and onBackPressed puts it back to -1.
     */
    int RankVon = -1;
    int RankBis = -1;

    SLProgressDialog ringProgressDialog = null;
    SLToolbar slToolbar = null;
    boolean bOnCreate = false;

    /**
     * Set from Vocs.VocList by threadHandler once loading has succeeded.
     */
    public ArrayList<VocItem> VocList;
    public CustData CustData;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_restraint, menu);
        return true;
    }

    /**
     * Every handled item starts another activity; the method still returns the result of super for
     * all items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_support:

                String[] TO = {"kontakt@vokabelwerk.example"};
                // The support item opens a mail app with a prefilled plain-text message whose body
                // is built from this activity's local class name.
                String BODY = HelpData.emailMessageText(getLocalClassName());

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Vokabelwerk Latein Vokabelapp Meldung");
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT,BODY );

                startActivity(emailIntent);
                break;

            case R.id.action_subscribe:
                // The Purpose extra tells the purchase screen that a new subscription is
                // requested.
                Intent intent = new Intent(ActivityRestraint.this, ActivityPurchaseDlg.class);
                intent.putExtra("Purpose", "NewSubscription");
                startActivity(intent);
                break;

            case R.id.action_hilfe:

                String calledFrom = getLocalClassName();

                // Create data bundle with the calling activity
                Bundle bundle = new Bundle();
                // The help screen receives this activity's local class name under the key
                // Activity.
                bundle.putString("Activity", calledFrom);

                Intent intHilfe = new Intent(ActivityRestraint.this, ActivityHelp.class);
                intHilfe.putExtras(bundle);

                startActivity(intHilfe);
                break;

            case R.id.action_book:

                final Intent bookIntent = new Intent(ActivityRestraint.this, ActivityMainBook.class);

                // In offline mode another book can only be chosen after leaving offline mode, so a
                // dialog asks first. Only the positive button clears the flag, saves it to
                // preferences and opens the book screen; Abbrechen just closes the dialog.
                if (SLVokabelTrainer.offline) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    SLVokabelTrainer.offline = false;
                                    SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME,MODE_PRIVATE), SLVokabelTrainer.offline);

                                    startActivity(bookIntent);

                                    break;
                            }
                        }
                    };

                    AlertDialog alert = new AlertDialog.Builder(ActivityRestraint.this).create();
                    alert.setMessage(Html.fromHtml("<html><p>Um ein anderes Buch auszuwählen musst du den Offlinebetrieb beenden</p><p>Möchtest du den Offlinebetrieb beenden?</p></html>"));
                    alert.setTitle("Info");
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", dialogClickListener);
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dialogClickListener);
                    alert.show();

                } else {
                    // Online, the stored source and chapter ids are reset to "0" and their texts
                    // to empty before the book screen opens.
                    SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    startActivity(bookIntent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        errorHandling = new SLErrorHandling();
        currMode = VonBisMode.VON;                  // defaultmode, wie Activity aufgerufen wurde

        setContentView(R.layout.activity_restraint);

        slToolbar = new SLToolbar(this);
        slToolbar.setTvFirstLineLeft("Einschränkung von");
        String txtFirstLine = SLVokabelTrainer.offline ? "offline" : "";
        slToolbar.setTvFirstLineStatus(txtFirstLine);

        // The second toolbar line shows the stored chapter text, or a placeholder when it is
        // empty.
        if (SLPreferences.sharedChapterText.isEmpty())
            slToolbar.setTvSecLineLeft("keine Lektion gewählt");
        else
            slToolbar.setTvSecLineLeft(SLPreferences.sharedChapterText);

        slToolbar.setTvSecLineRestraint("");

        // edit text vom zu suchenden Vokabeltext
        et_vonbis = (EditText) findViewById(R.id.et_vonbis);
        tv_vonbis = (TextView) findViewById(R.id.tv_von_bis);

        lv_suggestion = (ListView) findViewById(R.id.lv_suggestion);

        // Focus goes to the input so the user can start typing the start word at once.
        et_vonbis.requestFocus();


        // Dynamischer EditText mit TextListener
        et_vonbis.addTextChangedListener(new TextWatcher() {

            // the user's input is processed here
            public void onTextChanged(CharSequence c, int start, int before, int count) {

                // Every change of the input text rebuilds the suggestion list.
                processOnTextChanged(c,start,before,count);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });


        // Load XML Dom Chapter
        CustData = new CustData();

        // Runs on the worker thread: loads the customer DOM, then the vocabulary DOM, and stops at
        // the first failure with message 0. Message 1 is sent only when both loads succeed. All UI
        // work is left to threadHandler because this code runs off the main thread.
        Runnable mUIupdator = new Runnable() {
            public void run() {
            synchronized (this) {

                if (!CustData.getDom(errorHandling)) {
                    threadHandler.sendEmptyMessage( 0 );
                    return;
                }

                if (!getVocDom()) {
                    threadHandler.sendEmptyMessage( 0 );
                    return;
                }

                threadHandler.sendEmptyMessage( 1 );

            }
            }
        };

        // fire the background thread to load the data
        Thread mThread = new Thread(mUIupdator);
        // The dialog is shown before the thread starts; threadHandler dismisses it in both the
        // success and the failure case.
        ringProgressDialog = new SLProgressDialog(this);
        ringProgressDialog.show();
        mThread.start();

    }


    // The handler receiving the message from background thread
    Handler threadHandler = new Handler() {
        // Created as a field while the activity is built on the main thread, so messages from the
        // worker are handled on the main thread.
        public void handleMessage(Message msg) {

            // 1 means both DOMs loaded; any other value is treated as a load failure.
            if (msg.what == 1)
            {
                Vocs.createSearchVocs(CustData);                                                // Vokablen Teilliste zum Umsortieren, Suchen, Anzeigen
                VocList = Vocs.VocList;
            }
            else
            {
                // On failure the keyboard is hidden and the error screen opens with extras naming
                // this screen, the reaction STAY and the error type NoInternet. finish removes
                // this activity, so going back from the error screen does not return here.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                Intent intent = new Intent(ActivityRestraint.this,ActivityError.class);
                intent.putExtra("CallEnvironment", "RestraintActivity");            // activity
                intent.putExtra("Reaction", "STAY");                                // Reaction
                intent.putExtra("ErrorMsg", "NoInternet");                          // error type
                startActivity(intent);
                finish();
            }

            // the handler shut down the dialog
            ringProgressDialog.dismiss();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * In VON, back leaves for the chapter screen. In BIS, it undoes the start pick: it clears the
     * start word, its id and rank, and resets the label, the list and the toolbar to the first
     * step.
     */
    @Override
    public void onBackPressed() {
        if (currMode == VonBisMode.VON) {
            Intent goChapterIntent = new Intent(ActivityRestraint.this, ActivityChapter.class);
            startActivity(goChapterIntent);
            finish();
        }
        else {
            if (currMode == VonBisMode.BIS) {

                currMode = VonBisMode.VON;
                VocIDVon = 0;
                VocTxtVon = "";
                RankVon = -1;

                tv_vonbis.setText("von");
                et_vonbis.setText("");
                lv_suggestion.setAdapter(null);

                slToolbar.setTvSecLineRestraint("");
                slToolbar.setTvFirstLineLeft("Einschränkung von");

                et_vonbis.requestFocus();
            }
        }

    }

    /**
     * position indexes Vocs.CurrVocSelection, because processOnTextChanged built the rows from
     * that list in the same order. The start pick reads the entry's First fields and the end pick
     * reads its Last fields.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (currMode == VonBisMode.VON) {

            // get VocId and Rank
            VocIDVon = Vocs.CurrVocSelection.get(position).FirstVocId;
            VocTxtVon = Vocs.CurrVocSelection.get(position).FirstVocTxtEx;
            RankVon = Vocs.CurrVocSelection.get(position).FirstRank;

            currMode = VonBisMode.BIS;

            // set text

            tv_vonbis.setText("bis");
            // Setting empty text also fires the TextWatcher with length 0, which clears the list
            // again.
            et_vonbis.setText("");
            lv_suggestion.setAdapter(null);

            currMode = VonBisMode.BIS;

            // While the end word is awaited, the toolbar shows the start word followed by an
            // arrow.
            slToolbar.setTvSecLineRestraint(VocTxtVon + " -> ");
            slToolbar.setTvFirstLineLeft("Einschränkung bis");


        } else
        if (currMode == VonBisMode.BIS) {

            VocIDBis = Vocs.CurrVocSelection.get(position).LastVocId;
            VocTxtBis = Vocs.CurrVocSelection.get(position).LastVocTxtEx;
            RankBis = Vocs.CurrVocSelection.get(position).LastRank;

            // The second pick saves both ids and texts, plus the chapter id parsed from sharedCID,
            // then finishes. parseInt throws NumberFormatException when sharedCID is not a number.
            SLPreferences.putVocIdVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), VocIDVon);
            SLPreferences.putVocTxtVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), VocTxtVon);
            SLPreferences.putVocIdBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), VocIDBis);
            SLPreferences.putVocTxtBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), VocTxtBis );

            SLPreferences.putRestraintCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), Integer.parseInt(SLPreferences.sharedCID));

            finish();
        }

    }

    /**
     * Only c is used. For non-empty text, CurrVocSelection is rebuilt from RankVon and the text.
     * Each entry's FirstVocTxtEx is copied in order into a new array, and a fresh adapter is set.
     * For example, typing "ab" and then "abc" builds two adapters, and the list shows the second
     * one. Empty text removes the list.
     */
    public void processOnTextChanged(CharSequence c, int start, int before, int count) {

        if (c.length() > 0) {
            Vocs.createCurrVocSelection(RankVon, c);

            String[] VocsTxtCurrVocList = new String[Vocs.CurrVocSelection.size()];
            for (int x = 0; x < Vocs.CurrVocSelection.size(); x++)
                VocsTxtCurrVocList[x] = Vocs.CurrVocSelection.get(x).FirstVocTxtEx;

            adapter = new RestraintRowAdapter(this, VocsTxtCurrVocList);
            adapter.setNotifyOnChange(true);
            lv_suggestion.setAdapter(adapter);
            lv_suggestion.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Taps on suggestions are handled by onItemClick in this activity.
            lv_suggestion.setOnItemClickListener(this);

        } else lv_suggestion.setAdapter(null);  // c.length() > 0
    }

    /**
     * Called on the worker thread. It returns false on any failure, with the details recorded in
     * errorHandling by the helpers it calls, and sets Vocs only on success.
     */
    public boolean getVocDom ( ) {

        if (errorHandling == null) return false;

        String resultXML;

        if (SLVokabelTrainer.offline) {

            // ------ Offline mode

            resultXML = "";

            // Offline, the cached chapter strings are searched for the stored chapter id. If
            // several match, the last one wins; the loop is bounded by nofChapter, not by the list
            // size.
            for (int i = 0; i < SLVokabelTrainer.nofChapter; i++) {

                VocDomString vs = SLVokabelTrainer.VocDomStringList.get(i);
                if (vs.ChapterID == Integer.parseInt(SLPreferences.sharedCID))
                    resultXML =  vs.DomString;
            }

            // keine Kapiteldaten offline
            if (resultXML.isEmpty()) return false;

        } else {

            // ------ Online mode

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("VC", String.valueOf(42)));
            pairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            pairs.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            // The server is asked for the chapter whose id is stored in sharedCID.
            pairs.add(new BasicNameValuePair("ChapterID", SLPreferences.sharedCID));

            BaseNetworking bnet = new BaseNetworking(pairs, "getvocdom.php");
            // This network call blocks, which is why getVocDom runs on the worker thread.
            if (!bnet.run(errorHandling, false)) return false;
            resultXML = bnet.getResult();

        }

        // Both branches meet here: a null or empty response counts as no data.
        if (resultXML == null) return false;
        if (resultXML.isEmpty()) return false;

        // -------------------------------------------

        // Interpret response and initialize the vocabulary DOM
        SAXBuilder builder = new SAXBuilder();
        Document Dom = null;

        try {
            // The response is parsed as UTF-8 bytes. Parse and IO errors are recorded together
            // with the chapter id.
            Dom = builder.build(new ByteArrayInputStream(resultXML.getBytes("UTF-8")));
        } catch (JDOMException jde) {
            errorHandling.SetJDomError ("Restraint VocDOM CID " + SLPreferences.sharedCID + " " + jde.getMessage() );
            return false;
        } catch (IOException ioe) {
            errorHandling.SetJDomError ("IO Restraint VocDOM CID " + SLPreferences.sharedCID + " " + ioe.getMessage() );
            return false;
        }

        // A true result from CheckStatusforError means the parsed response carries an error, so
        // loading fails.
        if (errorHandling.CheckStatusforError(Dom, resultXML)) return false;

        if (Dom == null) return false;

        // Vocs is replaced only after the document has passed every check above.
        Vocs = new ChapterVocs(Dom, CustData, false);

        return true;
    }

}
