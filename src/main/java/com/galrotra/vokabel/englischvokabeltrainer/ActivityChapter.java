/*
 * Shows the chapters of the chosen book in a list and lets the user start a vocabulary or grammar
 * trainer, restrict a chapter to a range of words, or switch offline mode. onCreate starts a
 * worker thread that loads misc data, help data and the chapter XML in that order, either from the
 * server or from the cached offline string. That thread reports through threadHandler, which on
 * success calls initList to fill the list and wire the buttons, or otherwise opens the error
 * screen. The chosen chapter lives in selectedItemPos and currChapter and is written to shared
 * preferences just before a trainer starts. Each trainer start queues a tracking item in a static
 * cache, which insertChapterCnt sends to the server on a background thread.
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
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

/*
This activity lists the chapters (lessons) of the chosen book.
Users select a chapter and start one of the trainer modes.
*/
public class ActivityChapter extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled by getChapterDom on the worker thread and read by initList only after the success
     * message arrives; nofChapter is its length, taken from the nofEntries element.
     */
    private  ChapterItem ChapterArray[];
    private int nofChapter;
    private ListView lvChapter;
    private  ArrayAdapter<ChapterItem> adapter;
    /**
     * Set by initList when the stored chapter ID matches a list entry, and by onItemClick; the
     * trainer and restraint handlers read its ID and Text only after checking that selectedItemPos
     * is not -1.
     */
    ChapterItem currChapter = null;
    /**
     * Decides what a click on bt_restraint does: RESTRAIN opens the restraint flow and CLEAR wipes
     * the stored word range.
     */
    RestraintBtState currRestraintBtState;

    public SLErrorHandling errorHandling;
    /**
     * Taken from the nextPublishing element of the chapter XML; initList hides the release label
     * while this is empty.
     */
    private String nextPublishing ="";
    AllGetDoms allGetDoms;
    HelpData helpData;

    SLProgressDialog ringProgressDialog = null;

    /**
     * -1 means no chapter is selected. Every trainer and restraint handler checks for -1 before
     * touching currChapter, and onItemClick compares the new row with it to decide whether the
     * stored restraint must be reset.
     */
    int selectedItemPos = -1;
    SLPurchases slPurchases = new SLPurchases();
    ChapterTrackItem chapTrackItem = null;
    SLPreferences sharedContent = null;
    SLToolbar slToolbar = null;
    /**
     * Set in onCreate so that the onResume call that follows right after it returns early; the
     * handler and the no-internet path clear it again.
     */
    boolean bOnCreate = false;
    Button bt_offline;  //Button togle offline - online mode
    Button bt_trainer_normal; //Button Trainermode normal verb -> transl (English -> German)
    Button bt_trainer_reverse; //Button Trainermode reverse transl -> verb (German -> English)
    Button bt_trainer_grammar; //Button Trainermode grammar
    Button bt_restraint; //Button restrain trainer to range of voc
    TextView tv_nextRelease;
    TextView tv_restraint;  //Label of the current restraint at bt_restraint
    TextView tv_von_bis;   //Textinfo current restraint.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chapter, menu);
        return true;
    }  //method

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent bookIntent;


        // Unknown item IDs fall through to the super call at the end, as do the handled ones.
        switch (item.getItemId()) {

            case R.id.action_hilfe:

                // The help screen receives this activity's local class name under the key
                // "Activity".
                String stActivity = this.getLocalClassName();
                Bundle bundle = new Bundle();
                bundle.putString("Activity", stActivity);
                Intent helpIntent = new Intent(this, ActivityHelp.class);
                helpIntent.putExtras(bundle);
                startActivity(helpIntent);
                break;

            case R.id.action_subscribe:
                Intent subscribeIntent = new Intent(this, ActivityPurchaseDlg.class);
                subscribeIntent.putExtra("Purpose", "NewSubscription");
                startActivity(subscribeIntent);
                break;

            case R.id.action_support:
                // Support builds an ACTION_SEND intent with plain text, a one-element recipient
                // array, a fixed subject and a body that HelpData builds for this activity's class
                // name.
                String[] addresses = new String[1];
                addresses[0] = "kontakt@lernwerk.example";
                String emailSubject = "Lernwerk Latein Vokabelapp Meldung";
                String emailMessageText = "";
                emailMessageText = HelpData.emailMessageText(this.getLocalClassName());

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, emailMessageText);

                startActivity(intent);
                break;



            case R.id.action_book:

                bookIntent = new Intent(this, ActivityMainBook.class);
                // A different book can only be chosen online. The listener is attached to both
                // buttons but acts only on the positive one: it clears the offline flag in memory
                // and in preferences, then opens the book screen. This path does not finish the
                // current activity.
                if (SLVokabelTrainer.offline) {
                    DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                SLVokabelTrainer.offline = false;
                                SLPreferences.putOffline(ActivityChapter.this.getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), SLVokabelTrainer.offline);
                                startActivity(bookIntent);
                            }
                        }
                    };



                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(Html.fromHtml ("<html><p>Um ein anderes Buch auszuw\u00e4hlen musst du den Offlinebetrieb beenden</p>"+
                            "<p>M\u00f6chtest du den Offlinebetrieb beenden?</p></html>"));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", dlgListener);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dlgListener);

                    // Showing Alert Message
                    alertDialog.show();
                } else {
                    // The stored book and chapter IDs are reset to "0" and their texts to empty,
                    // so the book screen starts with nothing chosen and no stale chapter is
                    // carried into the next book.
                    SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
                    SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "0");
                    SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");

                    startActivity(bookIntent);

                    // Finishing here means that pressing back on the book screen does not return
                    // to this chapter list.
                    finish();
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

/**
 * Two states of the restraint button; see currRestraintBtState.
 */
enum RestraintBtState{
    RESTRAIN,
    CLEAR
}
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // When online, the cached error entries and chapter tracking entries are flushed first,
        // each on its own background work.
        if (AppStatus.getInstance(this).isOnline())     //Online: send cached error and chapter tracking entries
        {
            ActivityError.emptyErrTrackCache();
            emptyChapTrackCache(errorHandling);
        }

        // super.onCreate must still run before finish, because Android throws if an activity's
        // onCreate returns without calling it.
        if (getIntent().getBooleanExtra("EXIT", false))   //Leave when started with the EXIT flag
        {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        // The subscription status is refreshed only when the billing service is already bound;
        // otherwise the flags from earlier checks are kept.
        SLPurchases.checkBillingComponentsState(ActivityChapter.this, "Chapter");
        if (SLVokabelTrainer.serviceBound) {
            slPurchases.setSubscriptionStatus(this);
        }


        errorHandling = new SLErrorHandling();

        bOnCreate = true;
        // The static SLPreferences fields read in the rest of onCreate come from the app's private
        // preferences file.
        sharedContent = new SLPreferences(this.getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE));

        setContentView(R.layout.activity_chapter);
        lvChapter = (ListView) findViewById(R.id.lv_chapter);

        slToolbar = new SLToolbar(this);
        if (slToolbar != null) {
            // The first toolbar line shows the book text and, in offline mode, the word offline.
            // The second line shows the chapter text, or a placeholder when it is empty.
            slToolbar.setTvFirstLineLeft(SLPreferences.sharedSourceText);

            String stOffline;
            if (SLVokabelTrainer.offline) {
                stOffline = "offline";
            } else {
                stOffline = "";
            }
            slToolbar.setTvFirstLineStatus(stOffline);


            if (SLPreferences.sharedChapterText.isEmpty()) {
                slToolbar.setTvSecLineLeft("keine Lektion gew\u00e4hlt");
            } else {
                slToolbar.setTvSecLineLeft(SLPreferences.sharedChapterText);
            }

            slToolbar.setTvSecLineRestraint("");
            // A range is shown only when it belongs to the stored chapter and both bounds are
            // positive. Example: RestraintCID 17, sharedCID "17", VocIdVon 3 and VocIdBis 9
            // display "VocTxtVon -> VocTxtBis". parseInt needs sharedCID to be numeric.
            if (SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID)) {
                if ((SLPreferences.VocIdVon > 0) && (SLPreferences.VocIdBis > 0)) {
                    slToolbar.setTvSecLineRestraint(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis);
                }
            }
        }//if

        tv_nextRelease = (TextView) findViewById(R.id.tv_nextRelease);
        bt_trainer_normal = (Button) findViewById(R.id.bt_trainer_normal);
        bt_restraint = (Button) findViewById(R.id.bt_restrain);
        tv_restraint = (TextView) findViewById(R.id.tv_restraint);
        tv_von_bis = (TextView) findViewById(R.id.tv_von_bis);
        bt_offline = (Button) findViewById(R.id.bt_offline);
        bt_trainer_reverse = (Button) findViewById(R.id.bt_trainer_reverse);
        bt_trainer_grammar = (Button) findViewById(R.id.bt_trainer_grammar);

        allGetDoms = new AllGetDoms();
        helpData = new HelpData();

        // An empty or "0" source ID means no book is known. The dialog sends the user back to book
        // selection and finishes, and nothing is loaded in this branch.
        if (SLPreferences.SourceID.isEmpty() || SLPreferences.SourceID.contentEquals("0")) //Book selection lost, user has to choose the book again
        {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Die Auswahl deines Lehrwerkes ist verloren gegangen. Ursache unbekannt. Bitte w\u00e4hle dein Lehrwerk erneut aus.</p></html>"));
            alertDialog.setTitle("Info");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
             //User has to choose the book again
                            Intent bookIntent = new Intent(ActivityChapter.this, ActivityMainBook.class);
                            startActivity(bookIntent);
                            finish();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
        else {
            // Without a connection and without offline mode, the error screen opens with the EXIT
            // reaction and the chapter list is never loaded.
            if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(this, ActivityError.class);
                intent.putExtra("CallEnvironment", "ChapterActivity");
                intent.putExtra("Reaction", "EXIT");
                intent.putExtra("ErrorMsg", "NoInternet");
                startActivity(intent);
                bOnCreate = false;
                finish();
            } else    //either online or offline
            {
                // The three loads run in a fixed order on a worker thread because they may use the
                // network. The first failure posts 0 and stops; only when all three succeed is 1
                // posted, and threadHandler turns either message into UI work on the main thread.
                Runnable networkOperation = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            if (!allGetDoms.getMiscData(errorHandling)) {
                                threadHandler.sendEmptyMessage(0);
                                return;
                            }
                            if (!helpData.getDom(errorHandling)) {
                                threadHandler.sendEmptyMessage(0);
                                return;
                            }
                            if (!getChapterDom()) {
                                threadHandler.sendEmptyMessage(0);
                                return;
                            }

                            threadHandler.sendEmptyMessage(1);
                        }
                    }
                };

                Thread thread = new Thread(networkOperation);
                // The progress dialog is created and shown before the thread starts, so the
                // handler's dismiss call always finds a dialog.
                ringProgressDialog = new SLProgressDialog(this);
                ringProgressDialog.show();
                thread.start();
            }
            // Keeps the soft keyboard hidden on every path that reaches this point.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }   //onCreate

   /*
        Refresh subscription state, colors and restraint info when returning to this activity
    */
    @Override
    protected void onResume(){

        super.onResume();

        // The first resume after onCreate is skipped because onCreate and initList set the screen
        // up themselves. Later resumes, such as a return from a trainer, the restraint screen or a
        // purchase dialog, refresh the subscription state, colours and restraint display.
        if (bOnCreate) {

            bOnCreate = false;
            return;
        }

        SLPurchases.checkBillingComponentsState(ActivityChapter.this, "Chapter");
        if (SLVokabelTrainer.serviceBound) {
            slPurchases.setSubscriptionStatus(this);
        }

        // Recolours the buttons in case a purchase changed the subscriber flag while the activity
        // was in the background.
        SetColors();

        String stOffline = "";
        if (SLVokabelTrainer.offline) {
            stOffline = "offline";
        }
        slToolbar.setTvFirstLineStatus(stOffline);

        slToolbar.setTvSecLineRestraint("");
        // A range stored for the current chapter while this activity was hidden switches the
        // button to CLEAR and shows the labels. If no range matches, the button keeps the state it
        // had before.
        if (SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID)) {
            if ((SLPreferences.VocIdVon > 0) && (SLPreferences.VocIdBis > 0)) {
                slToolbar.setTvSecLineRestraint(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis);
                currRestraintBtState = RestraintBtState.CLEAR;
                bt_restraint.setText("Einschr\u00e4nkung l\u00f6schen");
                tv_restraint.setVisibility(View.VISIBLE);
                tv_von_bis.setVisibility(View.VISIBLE);
                tv_von_bis.setText(Html.fromHtml(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis));

            }   //if
        }   //if
    }

    @Override
    public void onBackPressed(){
        // Back opens the book screen with CLEAR_TOP and an EXIT extra, then finishes this
        // activity.
        super.onBackPressed();
        Intent intent = new Intent(this, ActivityMainBook.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    private void initList() {

        // Runs on the main thread, and only after getChapterDom has filled ChapterArray and
        // nofChapter.
        adapter = new ChapterRowAdapter(this, ChapterArray);
        adapter.setNotifyOnChange(true);
        lvChapter.setAdapter(adapter);
        lvChapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvChapter.setOnItemClickListener(this);
        // The stored chapter ID is searched for by a linear scan over the string form of each
        // chapter ID. A match checks and scrolls to that row and sets selectedItemPos and
        // currChapter. Without a match, selectedItemPos stays -1 and the trainer buttons ask for a
        // choice first.
        if (!SLPreferences.SourceID.isEmpty()) {
            int selectedItem = -1;
            for (int i = 0; i < nofChapter; i++) {
                if (String.valueOf(ChapterArray[i].ID).contentEquals(SLPreferences.sharedCID)) {
                    selectedItem = i;
                    currChapter = ChapterArray[i];
                    break;
                }
            }
            if (selectedItem >= 0) {
                lvChapter.setSelection(selectedItem);
                lvChapter.setSelected(true);
                lvChapter.setItemChecked(selectedItem, true);
                selectedItemPos = selectedItem;

                slToolbar.setTvSecLineLeft(SLPreferences.sharedChapterText);
            }
        }
        // The English app has no grammar trainer and labels the two direction buttons by language
        // pair.
        if(SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
            bt_trainer_grammar.setVisibility(View.GONE);
            bt_trainer_normal.setText("Englisch - Deutsch");
            bt_trainer_reverse.setText("Deutsch - Englisch");
        }

        // A chapter ID of "0" maps straight to 0; any other value must parse as an integer.
        int currCIDI = SLPreferences.sharedCID.contentEquals("0") ? 0 : Integer.parseInt(SLPreferences.sharedCID);

        // The restraint is hidden unless it belongs to the current chapter and both bounds are
        // nonzero. Example: RestraintCID 5, chapter "5", bounds 2 and 0 give the RESTRAIN state.
        // With a matching chapter and a bound below zero, the inner else hides the labels but
        // still sets CLEAR.
        if ((SLPreferences.RestraintCID != currCIDI) || (SLPreferences.VocIdVon == 0) || (SLPreferences.VocIdBis == 0)) {
            tv_restraint.setVisibility(View.INVISIBLE);
            tv_von_bis.setVisibility(View.INVISIBLE);
            slToolbar.setTvSecLineRestraint("");

            bt_restraint.setText("Lektion einschr\u00e4nken");
            currRestraintBtState = RestraintBtState.RESTRAIN;
        } else {
            if ((SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID))
                    && (SLPreferences.VocIdVon > 0) && (SLPreferences.VocIdBis > 0)) {
                tv_restraint.setVisibility(View.VISIBLE);
                tv_von_bis.setVisibility(View.VISIBLE);
                tv_von_bis.setText(Html.fromHtml(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis));
                bt_restraint.setText("Einschr\u00e4nkung l\u00f6schen");
                currRestraintBtState = RestraintBtState.CLEAR;
            } else {
                tv_restraint.setVisibility(View.INVISIBLE);
                tv_von_bis.setVisibility(View.INVISIBLE);
                slToolbar.setTvSecLineRestraint("");
                bt_restraint.setText("Einschr\u00e4nkung l\u00f6schen");
                currRestraintBtState = RestraintBtState.CLEAR;
            }   //else
        }   //else
        // The same button toggles the mode, so its label names the mode it would switch to.
        if (SLVokabelTrainer.offline) {
            bt_offline.setText("Onlinebetrieb");
        } else {
            bt_offline.setText("Offlinebetrieb");
        }

        // nextPublishing comes from the chapter XML; an empty value removes the label from the
        // layout.
        if (!nextPublishing.isEmpty()) {
            tv_nextRelease.setVisibility(View.VISIBLE);
            String stHelp = "N\u00e4chste Lektionen erscheinen bis " + nextPublishing;
            tv_nextRelease.setText(stHelp);
        } else {
            tv_nextRelease.setVisibility(View.GONE);
        }

        // The listeners are wired here, not in onCreate, so the buttons respond only after the
        // chapter list has loaded.
        bt_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SLVokabelTrainer.offline) {
                    processBtOnlineClick(v);    //If in offline mode user can go online by pressing the "Onlinebetrieb"-button
                } else {
                    processBtOfflineClick(v);
                }
            }
        });


        bt_trainer_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction and test mode are stored before processBtTrainerClick checks for a
                // selection, so they change even when no chapter is chosen yet.
                SLPreferences.putLangDir(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "Normal");
                SLPreferences.putTestMode(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), SLPreferences.TestMode.TRANS_ONLY);
                processBtTrainerClick(v);
            }
        });

        bt_trainer_reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processBtTrainerReverseClick stores "Reverse" once more, and only for users who
                // may start it.
                SLPreferences.putLangDir(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "Reverse");
                SLPreferences.putTestMode(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), SLPreferences.TestMode.TRANS_ONLY);
                processBtTrainerReverseClick(v);
            }
        });


        bt_trainer_grammar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processBtTrainerGrammarClick stores GRAMMAR_ONLY again on its subscriber path.
                SLPreferences.putTestMode(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), SLPreferences.TestMode.GRAMMAR_ONLY);
                processBtTrainerGrammarClick(v);
            }
        });

        bt_restraint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than the two handled ones does nothing.
                if (currRestraintBtState == RestraintBtState.RESTRAIN) {
                    processBtRestrainClick(v);
                } else if (currRestraintBtState == RestraintBtState.CLEAR) {
                    processBtClearRestraint(v);
                }
            }
        });

        SetColors();


        // offlineKilled is cleared only when OK is pressed, so the notice reappears on each later
        // initList until the user acknowledges it.
        if (SLVokabelTrainer.offlineKilled) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Der Offlinebetrieb wurde beendet. M\u00f6gliche Ursachen:</p>" +
                    "<p> App-Upgrade</p>" +
                    "<p> Zu wenig Speicher</p>" +
                    "<p> Handy wurde heruntergefahren</p>" +
                    "<p> App wurde durch dich oder eine andere App beendet</p>" +
                    "<p><br>Starte den Offlinebetrieb bei Bedarf neu.</p></p></html>"));
            alertDialog.setTitle("Info");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SLVokabelTrainer.offlineKilled = false;
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }   //initList


    /**
     * Returns early when the views have not been looked up yet. Subscribers get green buttons.
     * Non-subscribers get blue offline and grammar buttons, and blue restraint and reverse buttons
     * only in the Latin app, green in other apps.
     */
    public void SetColors() {
        if (bt_trainer_reverse == null){
            return;
        }
        if (SLVokabelTrainer.isSubscriber) {
            bt_offline.setBackgroundResource(R.drawable.buttonstatesgreen);
            bt_restraint.setBackgroundResource(R.drawable.buttonstatesgreen);
            bt_trainer_grammar.setBackgroundResource(R.drawable.buttonstatesgreen);
            bt_trainer_reverse.setBackgroundResource(R.drawable.buttonstatesgreen);
        } else {
            bt_offline.setBackgroundResource(R.drawable.buttonstatesblue);
            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App) {
                bt_restraint.setBackgroundResource(R.drawable.buttonstatesblue);
            } else {
                bt_restraint.setBackgroundResource(R.drawable.buttonstatesgreen);
            }
            bt_trainer_grammar.setBackgroundResource(R.drawable.buttonstatesblue);
            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App) {
                bt_trainer_reverse.setBackgroundResource(R.drawable.buttonstatesblue);
            } else {
                bt_trainer_reverse.setBackgroundResource(R.drawable.buttonstatesgreen);
            }
        }
    }


    /**
     * Sends on a background thread and does nothing when the cache is empty. Synchronizing on the
     * shared cache keeps two concurrent flushes from sending and removing the same head entry.
     */
    static public void emptyChapTrackCache(final SLErrorHandling errorHandling) {
        if (SLVokabelTrainer.chapTrackCache.size() > 0) {


            Runnable networkOperation = new Runnable() {
                @Override
                public void run() {
                    synchronized (SLVokabelTrainer.chapTrackCache) {
                        insertChapterCnt(errorHandling);
                    }
                }
            };

            Thread thread = new Thread(networkOperation);
            thread.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int sel, long id) {
        // Clicking the already selected row keeps the restraint. Any other row clears the stored
        // range and sets RestraintCID to 0, so a range never carries over to another chapter. The
        // chapter ID is not saved here; the trainer and restraint handlers save it when they
        // start.
        view.setSelected(true);
        if (selectedItemPos != sel) //Things get changed only when user chose another Chapter than 'selectedItemPos'
        {
            SLPreferences.putVocIdVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);
            SLPreferences.putVocTxtVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
            SLPreferences.putVocIdBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);
            SLPreferences.putVocTxtBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
            SLPreferences.putRestraintCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);

            tv_restraint.setVisibility(View.INVISIBLE);
            tv_von_bis.setVisibility(View.INVISIBLE);

            bt_restraint.setVisibility(View.VISIBLE);
            slToolbar.setTvSecLineRestraint("");
            bt_restraint.setText("Lektion einschr\u00e4nken");
            currRestraintBtState = RestraintBtState.RESTRAIN;
        }   //if
        currChapter = (ChapterItem) lvChapter.getItemAtPosition(sel);
        selectedItemPos = sel;
        slToolbar.setTvSecLineLeft(currChapter.Text);
    }   //onItemClick


    /**
     * Performs the same resets as choosing another chapter in onItemClick, but keeps the current
     * selection.
     */
    public void processBtClearRestraint(View v) {
        SLPreferences.putVocIdVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);
        SLPreferences.putVocTxtVon(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
        SLPreferences.putVocIdBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);
        SLPreferences.putVocTxtBis(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "");
        SLPreferences.putRestraintCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), 0);

        tv_restraint.setVisibility(View.INVISIBLE);
        tv_von_bis.setVisibility(View.INVISIBLE);
        bt_restraint.setText("Lektion einschr\u00e4nken");
        currRestraintBtState = RestraintBtState.RESTRAIN;
        slToolbar.setTvSecLineRestraint("");
    }

    /**
     * Needs a selected chapter. The chapter ID and text are saved first so the next screen reads
     * the right chapter. Non-subscribers, except when AppID is 2, get the purchase message, whose
     * purpose depends on whether the licence has expired; everyone else opens the restraint
     * screen.
     */
    public void processBtRestrainClick(View v) {
        if (selectedItemPos == -1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Bitte w\u00e4hle erst eine Lektion aus</p></html>"));
            alertDialog.setTitle("Info");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }   //if
        else {
            String stHelp;
            stHelp = String.valueOf(currChapter.ID);
            SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), stHelp);
            SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), currChapter.Text);
            LogChap = Integer.toString(currChapter.LogicalChapter);

            if (!SLVokabelTrainer.isSubscriber && SLVokabelTrainer.AppID != 2) {
                if (!SLVokabelTrainer.licenseExpired) {
                    Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                    pdIntent.putExtra("Purpose", "currrestraint");
                    startActivity(pdIntent);
                } else if (SLVokabelTrainer.licenseExpired) {
                    Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                    pdIntent.putExtra("Purpose", "expired");
                    startActivity(pdIntent);
                }
            }   //if
            else {
                Intent restraintIntent = new Intent(this, ActivityRestraint.class);
                startActivity(restraintIntent);
            }
        }   //else
    }   //processBtRestrainClick

    /**
     * Subscribers, and all users when AppID is 2, start the translation trainer in reverse
     * direction. A tracking item is queued after the start and flushed at once when online. Others
     * see the purchase message that matches their licence state.
     */
    public void processBtTrainerReverseClick(View v) {
        if (selectedItemPos == -1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Bitte w\u00e4hle erst eine Lektion aus</p></html>"));
            alertDialog.setTitle("Info");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }   //if
        else {
            if (SLVokabelTrainer.isSubscriber || SLVokabelTrainer.AppID == 2)
            {
                SLPreferences.putLangDir(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), "Reverse");
                String stHelp;
                stHelp = String.valueOf(currChapter.ID);
                SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), stHelp);
                SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), currChapter.Text);
                Intent trainerIntent = new Intent(this, ActivityTrainerTrans.class);
                startActivity(trainerIntent);
                chapTrackItem = new ChapterTrackItem("Reverse");
                SLVokabelTrainer.chapTrackCache.add(chapTrackItem);
                if (AppStatus.getInstance(this).isOnline()) {
                    emptyChapTrackCache(errorHandling);
                }
            }
            else if (!SLVokabelTrainer.licenseExpired) {
                Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                pdIntent.putExtra("Purpose", "currreverse");
                startActivity(pdIntent);
            } else if (SLVokabelTrainer.licenseExpired) {
                Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                pdIntent.putExtra("Purpose", "expired");
                startActivity(pdIntent);

            }   //else
        }   //else
    }   //processBtTrainerReverseClick

    /**
     * Only subscribers can start the grammar trainer. The test mode, chapter ID and text are saved
     * before the trainer starts, then a "Grammar" tracking item is queued.
     */
    public void processBtTrainerGrammarClick(View v) {

        if (selectedItemPos == -1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Bitte w\u00e4hle erst eine Lektion aus</p></html>"));
            alertDialog.setTitle("Info");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }   //if
        else {
            if (SLVokabelTrainer.isSubscriber)
            {
                SLPreferences.putTestMode(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), SLPreferences.TestMode.GRAMMAR_ONLY);
                String stHelp;
                stHelp = String.valueOf(currChapter.ID);
                SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), stHelp);
                SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), currChapter.Text);
                Intent trainerIntent = new Intent(this, ActivityTrainerGrammar.class);
                startActivity(trainerIntent);
                chapTrackItem = new ChapterTrackItem("Grammar");
                SLVokabelTrainer.chapTrackCache.add(chapTrackItem);
                if (AppStatus.getInstance(this).isOnline()) {
                    emptyChapTrackCache(errorHandling);
                }

            }
            else if (!SLVokabelTrainer.licenseExpired) {
                Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                pdIntent.putExtra("Purpose", "currmode");
                startActivity(pdIntent);
            } else if (SLVokabelTrainer.licenseExpired) {
                Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
                pdIntent.putExtra("Purpose", "expired");
                startActivity(pdIntent);

            }   //else
        }   //else
    }   //processBtTrainerGrammarClick

    /**
     * Subscribers pass the loaded chapter array to ActivityOffline before starting it, so the
     * offline screen works from the same list. Others get the purchase message that matches their
     * licence state.
     */
    public void processBtOfflineClick(View v) {
        if (SLVokabelTrainer.isSubscriber) {

                Intent offlineIntent = new Intent(this, ActivityOffline.class);
                ActivityOffline.copyChapterArray(this.ChapterArray, this.nofChapter);
                startActivity(offlineIntent);
        } else if (!SLVokabelTrainer.licenseExpired) {
            Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
            pdIntent.putExtra("Purpose", "offlinenolicence");
            startActivity(pdIntent);
        } else if (SLVokabelTrainer.licenseExpired) {
            Intent pdIntent = new Intent(this, ActivityMsgWithPurchaseDlg.class);
            pdIntent.putExtra("Purpose", "expired");
            startActivity(pdIntent);
        }

    }

    /**
     * Going online only switches the flags and labels; the chapter data already loaded is kept and
     * not fetched again.
     */
    public void processBtOnlineClick(View v) {
        bt_offline.setText("Offlinebetrieb");
        SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), false);
        SLVokabelTrainer.offline = false;
        slToolbar.setTvFirstLineStatus("");
    }

    /**
     * The chapter ID and text are saved, the logical chapter is kept in LogChap, and a "Trainer"
     * tracking item is queued and flushed when online, all before the translation trainer starts.
     */
    public void processBtTrainerClick(View v) {
        if (selectedItemPos == -1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Html.fromHtml("<html><p>Bitte w\u00e4hle erst eine Lektion aus</p></html>"));
            alertDialog.setTitle("Info");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }   //if
        else    //selectedItemPos != -1
        {
            String stHelp;
            stHelp = String.valueOf(currChapter.ID);
            SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), stHelp);
            SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE), currChapter.Text);
            LogChap = Integer.toString(currChapter.LogicalChapter);
            chapTrackItem = new ChapterTrackItem("Trainer");
            SLVokabelTrainer.chapTrackCache.add(chapTrackItem);
            if (AppStatus.getInstance(this).isOnline())     //Empty the chapTrackCache
            {
                emptyChapTrackCache(errorHandling);
            }//if
            Intent trainerIntent = new Intent(this, ActivityTrainerTrans.class); //Learning Set Normal, Reverse
            startActivity(trainerIntent);
        }   //else
    }   //processBtTrainerClick

    /**
     * Runs on the worker thread and returns true only when ChapterArray and nofChapter have been
     * rebuilt. Offline mode reads the cached chapter string; online mode fetches it from the
     * server. A false result leads the handler to open the error screen.
     */
    public boolean getChapterDom() {
        String result;

        if (errorHandling == null) {
            return false;
        }

        if (SLVokabelTrainer.offline) {
            // An empty offline cache is reported through the static error text rather than through
            // errorHandling.
            if (SLVokabelTrainer.chapterString.isEmpty()) {
                SLErrorHandling.errorText = "<html><p>Tabelle Chapter wurde für den Offlinemodus nicht gefüllt.</p></html>";
                return false;
            }

            result = SLVokabelTrainer.chapterString;

        } else {

            // The request sends the source ID and the app ID along with two fixed numeric
            // parameters.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("VC", String.valueOf(42)));
            nameValuePairs.add(new BasicNameValuePair("SourceID", SLPreferences.SourceID));

            nameValuePairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            nameValuePairs.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            BaseNetworking networking = new BaseNetworking(nameValuePairs, "getchapterdom.php");
            if (!networking.run(errorHandling, false)) {
                return false;
            }
            result = networking.getResult();

        }

        // A null or empty reply counts as failure before any parsing is tried.
        if (result == null) {
            return false;
        }


        if (result.isEmpty()) {
            return false;
        }

        Document doc = null;                //Data for JDom
        SAXBuilder saxBuilder = null;       //Data for JDom

        try {
            // A parse error is recorded through SetJDomError and leaves doc null, so the method
            // then returns false.
            saxBuilder = new SAXBuilder();
            // Do not resolve external entities of the received XML
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = saxBuilder.build(new ByteArrayInputStream(result.getBytes("UTF-8")));
        } catch (JDOMException e) {
            SLErrorHandling.SetJDomError("ChapterDom" + " " + e.getMessage());
        } catch (IOException e) {
            SLErrorHandling.SetJDomError("IO ChapterDom" + " " + e.getMessage());
        }

        //Here is the Interpretation of XML structure

        if (errorHandling.CheckStatusforError(doc, result)) {
            return false;
        }

        // A non-null doc is used only after the status check found no error in it.
        if (doc != null)  //Data came back from the server
        {
            // The reply must carry a numeric nofEntries and at least that many chapter elements.
            // Each pass reads the first remaining chapter element and then removes it, so the next
            // getChild returns the following one. Example: nofEntries 3 yields three ChapterItems
            // in document order.
            nofChapter = Integer.parseInt(doc.getRootElement().getChildText("nofEntries"));
            doc.getRootElement().removeChild("nofEntries");
            nextPublishing = doc.getRootElement().getChildText("nextPublishing");
            doc.getRootElement().removeChild("nextPublishing");
            ChapterArray = new ChapterItem[nofChapter];

            for (int i = 0; i < nofChapter; i++) {
                ChapterArray[i] = new ChapterItem(doc.getRootElement().getChild("chapter"));
                doc.getRootElement().removeChild("chapter");
            }
        } else
            return false;

        return true;
    }   //getChapterDom

    /**
     * Created in a field initializer while the activity is built on the main thread, so its
     * messages are handled there and may touch views. Message 1 dismisses the progress dialog and
     * builds the list. Any other value dismisses it and leaves through the error screen.
     */
    final Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ringProgressDialog.dismiss();
                initList();
                bOnCreate = false;
            } else {

                ringProgressDialog.dismiss();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(ActivityChapter.this, ActivityError.class);
                intent.putExtra("CallEnvironment", "ChapterActivity");
                intent.putExtra("Reaction", "EXIT");
                intent.putExtra("ErrorMsg", "NoInternet");
                startActivity(intent);
                bOnCreate = false;
                finish();

            }
        }   //handleMessage
    }; //threadHandler

    /**
     * Set from the selected chapter's logical chapter number by the restraint and normal trainer
     * handlers.
     */
    String LogChap="0";

    /**
     * Sends the cached tracking entries in order, always taking index 0 and removing it only after
     * a reply containing "OK". A failed request returns and a non-OK reply stops the loop; both
     * leave the current entry for the next flush. Example: with three entries and a second reply
     * lacking OK, one entry is removed and two remain.
     */
    static public void insertChapterCnt(final SLErrorHandling errorHandling){

        ChapterTrackItem dataItem;

        // The count is fixed at the start, so at most that many entries are sent in one call.
        for (int nofChapEntries = SLVokabelTrainer.chapTrackCache.size(); nofChapEntries > 0; nofChapEntries--) {
            dataItem = SLVokabelTrainer.chapTrackCache.get(0);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("AppID", dataItem.AppID));
            nameValuePairs.add(new BasicNameValuePair("AppLevel", dataItem.AppLevel));

            nameValuePairs.add(new BasicNameValuePair("IMEI", dataItem.IMEI));
            nameValuePairs.add(new BasicNameValuePair("IMSI", dataItem.IMSI));

            nameValuePairs.add(new BasicNameValuePair("Descr", dataItem.Descr));
            nameValuePairs.add(new BasicNameValuePair("SourceID", dataItem.SourceID));
            nameValuePairs.add(new BasicNameValuePair("SourceTxt", dataItem.SourceTxt));
            nameValuePairs.add(new BasicNameValuePair("LogChapter", dataItem.LogChapter));
            nameValuePairs.add(new BasicNameValuePair("AndroidVersion", dataItem.AndroidVersion));
            nameValuePairs.add(new BasicNameValuePair("setSubscriptionStatus", dataItem.isSubscriber));

            BaseNetworking networking = new BaseNetworking(nameValuePairs, "inschapcnt.php");

            if (!networking.run(errorHandling, true)) {
                return;
            }
            String status = networking.getResult();
            // Any reply that contains "OK" anywhere counts as accepted.
            if (!status.contains("OK")) {
                break;
            }
            SLVokabelTrainer.chapTrackCache.remove(0);
        }//for

    }//insertChapterCnt
}
