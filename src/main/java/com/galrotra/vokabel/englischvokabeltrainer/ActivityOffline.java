/*
 * Switches the app into offline mode by downloading every server XML document it needs and keeping
 * the raw strings in static fields of SLVokabelTrainer. On creation it checks connectivity and
 * loads the instruction text through VarMsg on a worker thread. The download button runs
 * getAllDoms on a second worker thread. Each worker reports only success (what == 1) or failure
 * (what == 0) to a Handler, which dismisses the shared progress dialog and then opens the chapter
 * screen or the error screen. copyChapterArray must fill ChapterArray and nofChapter before a
 * download, because the per-chapter vocabulary loop reads them.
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
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

public class ActivityOffline extends AppCompatActivity {
    /**
     * Shared by the VarMsg load and the download; each Handler dismisses whichever dialog this
     * field holds when its message arrives.
     */
    SLProgressDialog ringProgressDialog = null;
    public VarMsg varMsg = new VarMsg();
    public ArrayList<String> TextArray;
    /**
     * Created in onCreate before either worker starts; getAllDoms returns false at once if it is
     * still null.
     */
    public SLErrorHandling errorHandling;
    TextView tv_anleitung;
    Button bt_download;
    Button bt_back;
    SLToolbar slToolbar = null;
    /**
     * Static chapter list used by getAllDoms to request one vocabulary document per entry; only
     * indices below nofChapter are read.
     */
    public static ChapterItem[] ChapterArray;
    /**
     * Number of chapters to download; a static int, so it stays 0 until copyChapterArray sets it,
     * and then the vocabulary loop makes no requests.
     */
    public static int nofChapter;
    boolean bOnCreate = false;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chapter, menu);
        return true;
    }




    /**
     * Handles the toolbar menu and finally passes the item on to the superclass, returning that
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Final so the dialog listener can start the book screen after the user confirms.
        final Intent bookIntent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_book:
                bookIntent = new Intent(this, ActivityMainBook.class);
                // Choosing another book is not allowed while offline, so the user is first asked
                // to leave offline mode.
                if(SLVokabelTrainer.offline) {
                    DialogInterface.OnClickListener ExitAppListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both buttons share this listener, but only the positive
                                    // button acts; the negative one just closes the dialog with
                                    // the mode unchanged.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            SLVokabelTrainer.offline = false;
                                            // Clears both the in-memory flag and the persisted
                                            // preference so the mode does not come back on the
                                            // next start.
                                            SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), false);
                                            startActivity(bookIntent);
                                            break;
                                    }
                                }
                            };

                    AlertDialog alertDialog;

                    alertDialog = new AlertDialog.Builder(this).create();
                    String strErr = "<html><p>Um ein anderes Buch auszuwählen musst du den Offlinebetrieb beenden</p>" +
                            "<p>Möchtest du den Offlinebetrieb beenden?</p></html>";
                    alertDialog.setMessage(Html.fromHtml(strErr));
                    alertDialog.setTitle("Info");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Abbrechen", ExitAppListener);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", ExitAppListener);
                    alertDialog.show();
                } else {
                    // Online, the stored source and chapter selection are reset to "0" and empty
                    // text before the book screen opens, so no old book or chapter stays selected.
                    SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "0");
                    SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "");
                    SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "0");
                    SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), "");
                    startActivity(bookIntent);
                }
                break;

            case R.id.action_support:
                // The mail body comes from HelpData and is built from this activity's local class
                // name, so the message names the screen it was sent from.
                String emailText = HelpData.emailMessageText(this.getLocalClassName());
                String[] recipients = new String[] {"kontakt@vokabelwerk.example"};
                Intent messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                messageIntent.putExtra(Intent.EXTRA_SUBJECT, "Vokabelwerk Latein Vokabelapp Meldung");
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                startActivity(messageIntent);
                break;

            case R.id.action_subscribe:

                Intent subscribeIntent = new Intent(this, ActivityPurchaseDlg.class);
                subscribeIntent.putExtra("Purpose", "NewSubscription");
                startActivity(subscribeIntent);

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sets up the views and then either sends the user to the error screen when there is no
     * connection, or loads the instruction text in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before anything else, because the VarMsg worker and getAllDoms both report
        // errors through this object.
        errorHandling = new SLErrorHandling();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        slToolbar = new SLToolbar(this);
        slToolbar.setTvFirstLineLeft("Offlinebetrieb aktivieren");

        tv_anleitung = (TextView) findViewById(R.id.tv_anleitung);
        tv_anleitung.setMovementMethod(new ScrollingMovementMethod());
        tv_anleitung.setMovementMethod(LinkMovementMethod.getInstance());

        bt_download = (Button) findViewById(R.id.bt_download);
        bt_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processBtDownloadClick(view);
            }
        });

        bt_back = (Button) findViewById(R.id.btBack);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The error screen is shown only when the device is offline and offline mode is not
        // already on; if offline mode is on, the VarMsg load is still tried.
        if(!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
            // NO connection
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Intent noInternetIntent = new Intent(this, ActivityError.class);
            noInternetIntent.putExtra("CallEnvironment", "OfflineActivity");
            noInternetIntent.putExtra("Reaction", "STAY");
            noInternetIntent.putExtra("ErrorMsg", "NoInternet");
            startActivity(noInternetIntent);
            // Finishing here stops the user from returning to a screen whose text could not be
            // loaded.
            this.finish();
        } else {
            // Network access runs on a separate thread; the result is reported as message 1 on
            // success and 0 on failure.
            Runnable viewVarMsg = new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {

                        if (varMsg.getMsgData(errorHandling) == false) {
                            threadHandlerVarMsg.sendEmptyMessage(0);
                        } else {
                            threadHandlerVarMsg.sendEmptyMessage(1);
                        }
                    }
                }
            };


            Thread thread = new Thread(viewVarMsg);
            ringProgressDialog = new SLProgressDialog(this);
            // The dialog is shown before the thread starts, so the Handler always has a dialog to
            // dismiss when the message arrives.
            ringProgressDialog.show();
            thread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created in a field initializer, so the Handler is bound to the main thread's Looper, and
     * handleMessage may touch views even though a worker thread sends the message.
     */
    Handler threadHandlerVarMsg = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ringProgressDialog.dismiss();
            if (message.what == 1) {

                // Shows the first entry of the "offlineanleitung" text array as HTML; this relies
                // on getMsgData having filled VarMsg with that key.
                tv_anleitung.setText(Html.fromHtml(VarMsg.getTextArray("offlineanleitung").get(0)));

            } else {
                // Any failure is shown as the no-internet error, whatever the real cause, and this
                // activity is then closed.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent errorIntent = new Intent(ActivityOffline.this, ActivityError.class);
                errorIntent.putExtra("CallEnvironment", "OfflineActivity");
                errorIntent.putExtra("Reaction", "STAY");
                errorIntent.putExtra("ErrorMsg", "NoInternet");
                startActivity(errorIntent);
                ActivityOffline.this.finish();
            }
        }
    };

    /**
     * Stores the chapter list for the next download and copies the count into SLVokabelTrainer.
     * The array reference itself is stored, so later changes made through the caller's reference
     * show up here too.
     */
    public static void copyChapterArray(ChapterItem[] chapterArray, int nofchapter) {
        ChapterArray = chapterArray;
        nofChapter = nofchapter;
        SLVokabelTrainer.nofChapter = nofchapter;
    }

    /**
     * Starts the full download off the main thread, since getAllDoms makes several network
     * requests one after another and would block the UI.
     */
    public void processBtDownloadClick(View v) {
        Runnable viewTask = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {

                    if (getAllDoms() == false) {
                        threadHandler.sendEmptyMessage(0);
                    } else {
                        threadHandler.sendEmptyMessage(1);
                    }
                }
            }
        };


        Thread thread = new Thread(viewTask);
        ringProgressDialog = new SLProgressDialog(this);
        ringProgressDialog.show();
        thread.start();
    }

    /**
     * Also created on the main thread; message 1 means every document was fetched and checked, and
     * 0 means some step failed.
     */
    Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ringProgressDialog.dismiss();
            if (message.what == 1) {
                // Offline mode is turned on, in memory and in the preferences, only after all
                // documents are stored. A failed download leaves the previous mode as it was.
                SLVokabelTrainer.offline = true;
                SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, Context.MODE_PRIVATE), true);
                Intent chapterIntent = new Intent(ActivityOffline.this, ActivityChapter.class);
                startActivity(chapterIntent);

            } else {
                // On failure the user sees the no-internet error and this activity closes; any
                // strings stored before the failing step stay in SLVokabelTrainer.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent errorIntent = new Intent(ActivityOffline.this, ActivityError.class);
                errorIntent.putExtra("CallEnvironment", "OfflineActivity");
                errorIntent.putExtra("Reaction", "STAY");
                errorIntent.putExtra("ErrorMsg", "NoInternet");
                startActivity(errorIntent);
                ActivityOffline.this.finish();
            }
        }
    };

    /**
     * Fetches the documents in a fixed order: misc, help, VarMsg, chapter, cust, and then one
     * vocabulary document per chapter. Each step sends a POST-style name/value list to one script,
     * rejects a null or empty reply, parses the reply as UTF-8 XML only to validate it, and checks
     * its status with CheckStatusforError before storing the raw string. The method returns false
     * at the first failure, and strings stored by earlier steps are kept.
     */
    public boolean getAllDoms() {
        // The vocabulary list is replaced before the null check below, so even an early false
        // return leaves an empty list rather than the old entries.
        SLVokabelTrainer.VocDomStringList = new ArrayList<VocDomString>();

        if (errorHandling == null)
            return false;



        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Get Miscellaneous DOM
        //

        String strOut;
        Document doc;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("VC", String.valueOf(42)));
        params.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        BaseNetworking baseNetworking = new BaseNetworking(params, "getmiscdom.php");

        // The second argument to run is false in every request made here.
        if(!baseNetworking.run(errorHandling, false)) return false;
        strOut = baseNetworking.getResult();

        if(strOut == null) return false;
        if(strOut.isEmpty()) return false;
        try {
            SAXBuilder builder = new SAXBuilder();
            // The parsed Document is used only for the status check; the string kept afterwards is
            // the unparsed network result.
            doc = builder.build(new ByteArrayInputStream(strOut.getBytes("UTF-8")));
        } catch (JDOMException e) {
            errorHandling.SetJDomError("Offline MiscDom " + e.getMessage());
            return false;
        } catch (IOException e) {
            errorHandling.SetJDomError("IO Offline MiscDom " + e.getMessage());
            return false;
        }

        // CheckStatusforError returning true means the server reported an error inside a
        // well-formed document, so the download stops.
        if (errorHandling.CheckStatusforError(doc, strOut)) return false;
        SLVokabelTrainer.miscString = baseNetworking.getResult();

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Get Help DOM
        //


        params.clear();
        params.add(new BasicNameValuePair("VC", String.valueOf(42)));
        params.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        params.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));

        baseNetworking = new BaseNetworking(params, "gethelpdom.php");
        if(!baseNetworking.run(errorHandling, false)) return false;
        strOut = baseNetworking.getResult();
        if(strOut == null) return false;
        if(strOut.isEmpty()) return false;

        try {
            SAXBuilder builder = new SAXBuilder();
            doc = builder.build(new ByteArrayInputStream(strOut.getBytes("UTF-8")));
        } catch (JDOMException e) {
            errorHandling.SetJDomError("Offline HelpDOM " + e.getMessage());
            return false;
        } catch (IOException e) {
            errorHandling.SetJDomError("IO Offline HelpDOM " + e.getMessage());
            return false;
        }

        if (errorHandling.CheckStatusforError(doc, strOut)) return false;
        SLVokabelTrainer.helpString = baseNetworking.getResult();

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Get VarMsg
        //


        params.clear();
        params.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        params.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));

        baseNetworking = new BaseNetworking(params, "getvarmsg.php");
        if(!baseNetworking.run(errorHandling, false)) return false;
        strOut = baseNetworking.getResult();
        if(strOut == null) return false;
        if(strOut.isEmpty()) return false;
        try {
            SAXBuilder builder = new SAXBuilder();
            doc = builder.build(new ByteArrayInputStream(strOut.getBytes("UTF-8")));
        } catch (JDOMException e) {
            errorHandling.SetJDomError("Offline VarMsg " + e.getMessage());
            return false;
        } catch (IOException e) {
            errorHandling.SetJDomError("IO Offline VarMsg " + e.getMessage());
            return false;
        }

        if (errorHandling.CheckStatusforError(doc, strOut)) return false;
        SLVokabelTrainer.varmsgString = baseNetworking.getResult();



        //////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Get ChapterDOM
        //


        params.clear();
        params.add(new BasicNameValuePair("VC",String.valueOf(42)));
        // The chapter request is the only one that sends the book source, taken from the static
        // SLPreferences.SourceID.
        params.add(new BasicNameValuePair("SourceID", SLPreferences.SourceID));
        params.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        params.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));

        baseNetworking = new BaseNetworking(params, "getchapterdom.php");
        if(!baseNetworking.run(errorHandling, false)) return false;
        strOut = baseNetworking.getResult();
        if(strOut == null) return false;
        if(strOut.isEmpty()) return false;
        try {
            SAXBuilder builder = new SAXBuilder();
            doc = builder.build(new ByteArrayInputStream(strOut.getBytes("UTF-8")));
        } catch (JDOMException e) {
            errorHandling.SetJDomError("Offline ChapterDOM " + e.getMessage());
            return false;
        } catch (IOException e) {
            errorHandling.SetJDomError("Offline ChapterDOM " + e.getMessage());
            return false;
        }


        if (errorHandling.CheckStatusforError(doc, strOut)) return false;
        SLVokabelTrainer.chapterString = baseNetworking.getResult();

        //
        /////////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Now get Cust DOM

        List<NameValuePair> nvparams = new ArrayList<NameValuePair>();
        nvparams.add(new BasicNameValuePair("VC", String.valueOf(42)));
        nvparams.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        nvparams.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));


        // The source-language code depends on the app build: "3" when AppID equals English_App and
        // "1" otherwise, while the target-language code is always "2".
        if(SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
            nvparams.add(new BasicNameValuePair("SLang", "3"));
        } else {
            nvparams.add(new BasicNameValuePair("SLang", "1"));
        }

        nvparams.add(new BasicNameValuePair("TLang","2"));

        BaseNetworking baseNetworkingCust = new BaseNetworking(nvparams, "getcustdom.php");

        if(baseNetworkingCust.run(errorHandling, false) == false)
            return false;
        String strOutMessage = baseNetworkingCust.getResult();
        if(strOutMessage == null) return false;
        if(strOutMessage.isEmpty()) return false;

        Document doccust;
        try {
            SAXBuilder builder = new SAXBuilder();

            doccust = builder.build(new ByteArrayInputStream(strOutMessage.getBytes("UTF-8")));
        } catch (JDOMException e) {
            errorHandling.SetJDomError("Offline CustDOM " + e.getMessage());
            return false;
        } catch (IOException e) {
            errorHandling.SetJDomError("IO Offline CustDOM " + e.getMessage());
            return false;
        }

        if (errorHandling.CheckStatusforError(doccust, strOutMessage)) return false;
        SLVokabelTrainer.custString = baseNetworkingCust.getResult();


        // Now get the VocDoms for each chapter
        for(int dl = 0; dl < nofChapter; dl++) {

            VocDomString vocListElement = new VocDomString();

            // A new parameter list is built for each chapter, so only the current ChapterID is
            // sent.
            List<NameValuePair> params2 = new ArrayList<NameValuePair>();

            params2.add(new BasicNameValuePair("VC", String.valueOf(42)));
            params2.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            params2.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            params2.add(new BasicNameValuePair("ChapterID", String.valueOf(ChapterArray[dl].ID)));

            BaseNetworking baseNetworking2 = new BaseNetworking(params2, "getvocdom.php");

            if(!baseNetworking2.run(errorHandling, false)) return false;
            strOutMessage = baseNetworking2.getResult();
            if(strOutMessage == null) return false;
            if(strOutMessage.isEmpty())  return false;

            try {
                SAXBuilder builder = new SAXBuilder();

                doc = builder.build(new ByteArrayInputStream(strOutMessage.getBytes("UTF-8")));
            } catch (JDOMException e) {
                // The chapter ID is included in the error text, so a failure can be traced to the
                // one chapter whose document failed; the loop stops there.
                errorHandling.SetJDomError("Offline VocDOM CID " + ChapterArray[dl].ID + " " + e.getMessage());
                return false;
            } catch (IOException e) {
                errorHandling.SetJDomError("IO Offline VocDOM CID " + ChapterArray[dl].ID + " " + e.getMessage());
                return false;
            }


            if (errorHandling.CheckStatusforError(doc, strOutMessage)) return false;

            // An entry is added only after its document passed the parse and status checks, so the
            // list never holds a chapter that failed.
            vocListElement.ChapterID = ChapterArray[dl].ID;
            vocListElement.DomString = baseNetworking2.getResult();

            // and add them to the List
            SLVokabelTrainer.VocDomStringList.add(vocListElement);
        }

        // Reached only when every document, including every chapter's vocabulary, was fetched and
        // checked.
        return true;

    }
}
