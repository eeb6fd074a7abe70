/*
 * Lets the user pick a book (source) to study, or skips straight to the chapter screen when a
 * source is already stored in preferences. When no source is stored, a worker thread loads shared
 * data, help data and the source list from the server. It then posts a status code to
 * bookThreadHandler, which runs on the UI thread and either fills the list or opens the error
 * screen. The worker fills SourceArray, ActiveSourceArray and the two counts, and the handler then
 * reads them to build the list. Tapping an entry stores it in preferences, reports the choice in
 * the background and opens the chapter screen.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Also acts as the click listener for the source list; initList registers this activity on the
 * ListView.
 */
public class ActivityMainBook extends AppCompatActivity implements AdapterView.OnItemClickListener  {
    SLPurchases slPurchases = new SLPurchases();
    SLProgressDialog ringProgressDialog = null;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private SLProgressDialog pd;
    /**
     * Every source parsed from the server reply, in document order, whatever its Active value.
     */
    public CSourceItem[] SourceArray;
    /**
     * Only the sources with Active 1 or 2, in the same order as in SourceArray; the list adapter
     * shows exactly this array, so a list position is also an index into it.
     */
    public CSourceItem[] ActiveSourceArray;
    public ListAdapter adapter;
    public BaseNetworking bnet;
    /**
     * Source count read from the reply's nofEntries element; it sets the length of SourceArray.
     */
    public int nofSource;
    /**
     * Number of sources with Active 1 or 2; it sets the length of ActiveSourceArray and of list.
     */
    public int nofActiveSource;
    /**
     * Display texts built by toArrayList; nothing else in this class reads them.
     */
    public String[] list;
    /**
     * Entry picked by the last tap; the background thread started in onItemClick reads its Text
     * after onItemClick has returned.
     */
    CSourceItem SelectedSource=null;
    /**
     * Kept in a field because the Runnable and the dialog button created in onItemClick index
     * ActiveSourceArray with it later.
     */
    int pos;
    TextView tv_descr;
    public SLErrorHandling errorHandling;
    AllGetDoms allGetDoms;
    HelpData helpData;
    enum book_mode {active,planned,not_here};
    /**
     * Stays active throughout this class, so toArrayList always copies the texts.
     */
    book_mode currMode=book_mode.active;
    ListView sourceList;
    SLPreferences sharedContent;
    SLToolbar slToolbar=null;
    /**
     * Set by onCreate so the first onResume that follows skips the billing check onCreate has just
     * done; later resumes run it.
     */
    boolean bOnCreate=false;

    //###############
    //GoogleAnalytics
    Tracker mTracker;
    //###############

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_book, menu);
        return true;
    }

//#####################
//HANDLE ICON TOUCH
//#####################

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()){
            // Passes this activity's local class name so the help screen can show help for this
            // screen.
            case R.id.action_hilfe:
                String mCurrentClass = this.getLocalClassName();
                Bundle bundle = new Bundle();
                bundle.putString("Activity",mCurrentClass);
                Intent intent = new Intent(this,ActivityHelp.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // Opens a mail app with the recipient and subject prefilled and a body built by
            // HelpData for this activity.
            case R.id.action_support:
                String mSupportClass = this.getLocalClassName();
                String[] address={"kontakt@acme-lingua.example"};
                String subject="Acme Lingua Latein Vokabelapp Meldung";
                String emailbodytext="";
                emailbodytext = HelpData.emailMessageText(mSupportClass);
                Intent emailintent= new Intent(android.content.Intent.ACTION_SEND);
                emailintent.putExtra(Intent.EXTRA_EMAIL,address);
                emailintent.putExtra(Intent.EXTRA_SUBJECT,subject);
                emailintent.setType("text/plain");
                emailintent.putExtra(Intent.EXTRA_TEXT, emailbodytext);
                startActivity(emailintent);
                break;
            default:
                break;
        }
        // Runs for every item, handled or not, so the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

//##############
//MAIN INITIAL
//##############

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller can start this activity with EXIT set to true just to close it; it then
        // finishes before any setup or network work.
        boolean exit = getIntent().getBooleanExtra("EXIT",false);

                if(exit)
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    this.finish();
                    return;
                }
        // Marks that onCreate has run, so the next onResume does not repeat the billing check.
        bOnCreate=true;
        errorHandling = new SLErrorHandling();
        sharedContent = new SLPreferences(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE));

        // A blank source ID or "0" means no book has been chosen yet, so the book list is shown;
        // any other ID goes straight to the chapter screen.
        if(SLPreferences.SourceID.isEmpty() ||
            SLPreferences.SourceID.contentEquals("0"))
            {
                helpData = new HelpData();
                allGetDoms = new AllGetDoms();
                setContentView(R.layout.activity_mainbook);
    
                slPurchases.checkBillingComponentsState(this, "MainBook");
                // The subscription status is only refreshed when the billing service is already
                // bound.
                if(SLVokabelTrainer.serviceBound == true)
                   slPurchases.setSubscriptionStatus(this);
    
                sourceList = (ListView)findViewById(R.id.lv_select_source);
    
                tv_descr = (TextView)findViewById(R.id.tv_descr);
    
                createToolbar();
    
                // With no connection and offline mode off, the error screen opens and this
                // activity finishes without loading anything.
                if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
                    Intent intent = new Intent(ActivityMainBook.this, ActivityError.class);
                    intent.putExtra("CallEnvironment", "BookActivity");
                    intent.putExtra("Reaction", "EXIT");
                    intent.putExtra("ErrorMsg", "NoInternet");
                    startActivity(intent);
                    bOnCreate = false;
                    this.finish();
                } else {
                    //##############
                    //Fill MainArray
                    //##############
                    Runnable run = new Runnable() {
                        public void run() {
                            synchronized (this) {
                                if(!allGetDoms.getMiscData(errorHandling))
                                {
                                    bookThreadHandler.sendEmptyMessage(0);
                                    return;
                                }
                                if(!helpData.getDom(errorHandling))
                                {
                                    bookThreadHandler.sendEmptyMessage(0);
                                    return;
                                }
                                if (!getSourceDom()) {
                                    bookThreadHandler.sendEmptyMessage(0);
                                    return;
                                } else
                                    bookThreadHandler.sendEmptyMessage(1);
    
                            }
                        }
                    };
    
                    Thread thread = new Thread(run);
                    // Shown before the thread starts because the handler dismisses it as its first
                    // step for either result.
                    ringProgressDialog = new SLProgressDialog(this);
                    ringProgressDialog.show();
                    thread.start();
                }
        }else
        {
            // A book is already chosen, so this activity gives way to the chapter screen and
            // closes itself.
            Intent intent = new Intent(this, ActivityChapter.class);

            startActivity(intent);
            bOnCreate=false;
            this.finish();
        }

        //####################
        //GoogleAnalytics
        //####################
        if(!SLVokabelTrainer.Testing) {
            // Skipped in testing builds, so mTracker stays null there.
            mTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        }

        //Runtime offline flag differs from the stored one: offline mode was ended

       if(SLVokabelTrainer.offline != SLPreferences.Offline)
        {
            // A runtime offline flag that differs from the stored one means offline mode was
            // ended. The flag is recorded for the message dialog, and the stored offline setting
            // is reset to false.
            SLVokabelTrainer.offlineKilled=true;
            SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE),false);
        }
    }

//########################
//ONRESUME
//########################
    @Override
    protected void onResume() {
        super.onResume();
        if(!bOnCreate){
            // Runs on every resume except the one that directly follows onCreate.
            slPurchases.checkBillingComponentsState(this,"MainBook");
        }
        else
            bOnCreate=false;
    }

//####################
//Thread
//####################

    Handler bookThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the result is checked so the progress ring never stays up, whether
            // the load worked or failed.
            ringProgressDialog.dismiss();
            if (msg.what == 1) {
                // The notice that offline mode ended appears on each successful load until the
                // user taps OK, which clears the flag.
                if(SLVokabelTrainer.offlineKilled)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(ActivityMainBook.this).create();
                    final String htmlContent = "<html><p>Der Offlinebetrieb wurde beendet. M\u00f6gliche Ursachen:</p><p> App-Upgrade</p>" +
                    "<p> Zu wenig Speicher</p><p> Handy wurde heruntergefahren</p>" +
                    "<p> App wurde im Anwendungsmanager beendet</p><p><br>Starte den Offlinebetrieb bei Bedarf neu.</p></p></html>";
                    alertDialog.setMessage(Html.fromHtml(htmlContent));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SLVokabelTrainer.offlineKilled=false;
                                }
                            });
                    alertDialog.show();
                }
                // toArrayList and initList both rely on the arrays and counts that getSourceDom
                // set on the worker thread before it sent message 1.
                toArrayList();
                initList();
                bOnCreate= false;
            }
            else
                if (msg.what == 0){
                    // Any load failure is reported as no internet, and this activity finishes
                    // behind the error screen.
                    Intent intent = new Intent(ActivityMainBook.this, ActivityError.class);
                    intent.putExtra("CallEnvironment", "BookActivity");
                    intent.putExtra("Reaction", "EXIT");
                    intent.putExtra("ErrorMsg", "NoInternet");
                    startActivity(intent);
                    bOnCreate = false;
                    ActivityMainBook.this.finish();
                }
        }};

//################
//ONCLICK LECTION
//################
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        pos = position;
        SelectedSource =(CSourceItem) this.sourceList.getItemAtPosition(pos); //object am angeklickten Ort
        // Active 1 means the book is available; it is saved as the current source and the chapter
        // screen opens straight away.
        if(SelectedSource.Active == 1) //r := Aktiv => chapter view
        {
            String SourceID=String.valueOf(SelectedSource.ID);
            SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), SourceID);
            SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), SelectedSource.Text);
            // Resets the chapter choice to "0" with an empty text so the chapter screen starts
            // with no chapter selected for the new book.
            SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "0");
            SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "");

            // The count report runs on its own thread so the chapter screen opens without waiting
            // for it; its result is not checked.
            Runnable run = new Runnable() {
                public void run() {
                    synchronized (this) {
                        insertBookCnt("activeBook", ActiveSourceArray[pos].ID, SelectedSource.Text, "");
                    }
                }
            };

            Thread thread = new Thread(run);
            thread.start();


            Intent activeIntent = new Intent(this, ActivityChapter.class);
            startActivity(activeIntent);
        }
        else
        if(ActiveSourceArray[pos].Active == 2) //b := Bald => info dialog
        {
            String SourceID=String.valueOf(ActiveSourceArray[pos].ID);
            SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), SourceID);
            SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), ActiveSourceArray[pos].Text);

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(ActiveSourceArray[pos].AvailableText);
            alertDialog.setTitle("Info");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Weiter zur Lektionsauswahl",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                    // The report and the move to the chapter screen happen only if
                                    // the user confirms; dismissing the dialog leaves the user on
                                    // the list.
                                    Runnable run = new Runnable() {
                                        public void run() {
                                            synchronized (this) {
                                                insertBookCnt("semiactiveBook", ActiveSourceArray[pos].ID, ActiveSourceArray[pos].Text, "");
                                            }
                                        }
                                    };

                                    Thread thread = new Thread(run);
                                    thread.start();
                                    startActivity(new Intent(ActivityMainBook.this, ActivityChapter.class));

                                }
                            });
            alertDialog.show();
        }
    }

//###############
//TOOLBAR
//###############
    private void createToolbar()
    {
        // Stays empty when AppID matches neither app constant, leaving the toolbar's second line
        // blank.
        String appName="";
        slToolbar = new SLToolbar(this);

        if(SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App)
            appName="Latein Vokabeltrainer";
        else
        if(SLVokabelTrainer.AppID == SLVokabelTrainer.English_App)
            appName="Englisch Vokabeltrainer";

        slToolbar.setTvFirstLineLeft("Acme Lingua");
        slToolbar.setTvSecLineLeft(appName);
    }

//######################
//CREATE ACTIONS MAINBOOK
//######################
    public void createActions()
        {
            if(SLPreferences.SourceID.isEmpty() ||
                    SLPreferences.SourceID.contentEquals("0"))
            {
                setContentView(R.layout.activity_mainbook);
    
                sourceList = (ListView) findViewById(R.id.lv_select_source);
                tv_descr = (TextView) findViewById(R.id.tv_descr);
    
                createToolbar();

                if(SLVokabelTrainer.offlineKilled)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(ActivityMainBook.this).create();
                    final String htmlContent = "<html><p>Der Offlinebetrieb wurde beendet. M\u00f6gliche Ursachen:</p><p> App-Upgrade</p>" +
                            "<p> Zu wenig Speicher</p><p> Handy wurde heruntergefahren</p>" +
                            "<p> App wurde im Anwendungsmanager beendet</p><p><br>Starte den Offlinebetrieb bei Bedarf neu.</p></p></html>";
                    alertDialog.setMessage(Html.fromHtml(htmlContent));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SLVokabelTrainer.offlineKilled=false;
                                }
                            });
                    alertDialog.show();
                }
    
                if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
                    Intent intent = new Intent(ActivityMainBook.this, ActivityError.class);
                    intent.putExtra("CallEnvironment", "BookActivity");
                    intent.putExtra("Reaction", "EXIT");
                    intent.putExtra("ErrorMsg", "NoInternet");
                    startActivity(intent);
                    bOnCreate = false;
                    this.finish();
                } else {
                    //##############
                    //Fill MainArray
                    //##############
                    Runnable run = new Runnable() {
                        public void run() {
                            synchronized (this) {
                                // A local HelpData, separate from the helpData field, so the field
                                // is not touched by this load.
                                HelpData helpData = new HelpData();
           
                                if(!helpData.getDom(errorHandling))
                                {
                                    bookThreadHandler.sendEmptyMessage(0);
                                    return;
                                }
    
                                if (!getSourceDom()) {
                                        bookThreadHandler.sendEmptyMessage(0);
                                        return;
                                } else
                                    bookThreadHandler.sendEmptyMessage(1);
    
                            }
                        }
                    };
    
                    Thread thread = new Thread(run);
                    ringProgressDialog = new SLProgressDialog(this);
                    ringProgressDialog.show();
                    thread.start();
           
                }
                // Keeps the soft keyboard hidden while the book list is shown.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            else {
                Intent intent = new Intent(this, ActivityChapter.class);
                startActivity(intent);
                bOnCreate=false;
                this.finish();
            }
    }

//###############
//CREATE LIST BOOK
//###############
    private void initList()
    {
        // The adapter shows ActiveSourceArray directly, so sources whose Active value is neither 1
        // nor 2 never appear in the list.
        adapter = new SourceRowAdapter(this,ActiveSourceArray);
        sourceList.setAdapter(adapter);
        sourceList.setOnItemClickListener(this);
    }

//####################
//TO ARRAY LIST FÜR LISTVIEW
//####################
    private void toArrayList()
    {
        // Sized by nofActiveSource, so with three active sources list holds their three texts in
        // list order; in any other mode the slots would stay null.
        String[] stockArr = new String[nofActiveSource];

        if(currMode==book_mode.active) {
            for (int i = 0; i < nofActiveSource; i++) {
                stockArr[i] = ActiveSourceArray[i].Text;
            }
        }
        list = stockArr;
    }

//########################
//SQL INSERT ACTIVE LECTION
//########################
public void insertBookCnt(String Descr, int SourceID, String SourceText, String UserMail)
{
    // Builds the form fields sent with the count report; both callers in this class pass an empty
    // UserMail.
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("AppID",String.valueOf(SLVokabelTrainer.AppID)));
    params.add(new BasicNameValuePair("AppLevel",String.valueOf(42)));
    params.add(new BasicNameValuePair("IMEI",SLVokabelTrainer.IMEI));
    params.add(new BasicNameValuePair("IMSI",SLVokabelTrainer.IMSI));
    params.add(new BasicNameValuePair("Descr",Descr));
    params.add(new BasicNameValuePair("SourceID",String.valueOf(SourceID)));
    params.add(new BasicNameValuePair("SourceTxt",SourceText));
    params.add(new BasicNameValuePair("UserMail",UserMail));
    BaseNetworking bnet = new BaseNetworking(params,"insbookcnt.php");
    // Fails silently; the caller learns nothing, and on success the reply is read but discarded.
    if(!bnet.run(errorHandling,true))
        return;

    bnet.getResult();
}

//########################
//BUILD SOURCE DOM
//########################
    private boolean getSourceDom()
    {
        int index;
        // Without an error handler neither the network call nor the status check can run, so the
        // load counts as failed.
        if(errorHandling==null)
            return false;

        Element rootElement;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("VC",String.valueOf(42)));
        params.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        params.add(new BasicNameValuePair("AppLevel",String.valueOf(42)));

        // The SLang value depends on which app this is; TLang is the same for both.
        if(SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
            params.add(new BasicNameValuePair("SLang","3"));
        }
        else
            params.add(new BasicNameValuePair("SLang", "1"));
        params.add(new BasicNameValuePair("TLang", "2"));

        bnet = new BaseNetworking(params,"getsourcedom.php");

        if(!bnet.run(errorHandling,false)) {
            return false;
        }

        String result = bnet.getResult();
        // A null or empty reply counts as a failure before any parsing is attempted.
        if (null==result)
        {
            return false;
        }

        if (result.isEmpty()) {
            return false;
        }
        Document docXML = null;
        try
        {
            // The reply is turned back into UTF-8 bytes for the XML parser; a parse or read error
            // is recorded and the load fails.
            docXML = new SAXBuilder().build(new ByteArrayInputStream(result.getBytes("UTF-8")));
        }
        catch (JDOMException e)
        {
            SLErrorHandling.SetJDomError("SourceDOM " + e.getMessage());
            return false;
        }
        catch (IOException ioe)
        {
            SLErrorHandling.SetJDomError("IO SourceDOM " + ioe.getMessage());
            return false;
        }

        //############
        //Check for Error Values
        //############
        if (errorHandling.CheckStatusforError(docXML,result))
            return false;

        if (null==docXML)
            return false;

        // Reset before counting so a second load, such as one from createActions, does not add to
        // the previous total.
        nofActiveSource = 0;
        rootElement = docXML.getRootElement();
        if (rootElement == null)
            return false;
        else {
            // A missing, empty or non-numeric nofEntries fails the whole load.
            String element = rootElement.getChildText("nofEntries");
            if ((null == element) || (element.isEmpty()))
                return false;

            try {
                nofSource = Integer.parseInt(element);
            } catch (NumberFormatException n) {
                return false;
            }
            // Removed once read so that only Source elements remain to be walked.
            docXML.getRootElement().removeChild("nofEntries");

            // A reply with zero sources is treated as a failure, so the user sees the error screen
            // instead of an empty list.
            if (0 == nofSource)
                return false;
            SourceArray = new CSourceItem[nofSource];
            for (index = 0; index < nofSource; index++) {
                // getChild returns the first remaining Source element, and removing it at the end
                // of each pass brings the next one to the front. With three Source elements, pass
                // 0 reads the first, pass 1 the original second, and pass 2 the third.
                SourceArray[index] = new CSourceItem(rootElement.getChild("Source"));
                if (SourceArray[index].Active == 1 ||
                    SourceArray[index].Active == 2) {
                    nofActiveSource++;
                }
                docXML.getRootElement().removeChild("Source");
            }
            // Second pass copies the active entries in order. For example, Active values 1, 0, 2
            // give nofSource 3 and nofActiveSource 2, so ActiveSourceArray holds the first and
            // third items.
            ActiveSourceArray = new CSourceItem[nofActiveSource];
            int Asource=0;
            for (index = 0; index < nofSource; index++) {
                if ((SourceArray[index].Active == 1)||
                    (SourceArray[index].Active == 2)){
                    ActiveSourceArray[Asource] = SourceArray[index];
                    Asource++;
                }
            }
        }
        // Reached only after both arrays and counts are filled, which is what message 1 promises
        // the handler.
        return true;
    }
}
