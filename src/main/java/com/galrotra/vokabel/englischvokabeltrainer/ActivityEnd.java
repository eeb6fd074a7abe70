/*
 * Shows the end screen after a training run and routes the user onward. onCreate checks billing
 * and connectivity, then loads message texts on a worker thread while a progress dialog is shown.
 * threadHandler, back on the main thread, shows the next page from either the licence list or the
 * no-licence list and advances a page counter kept on SLVokabelTrainer. The purchase button's text
 * and visibility depend on billing, subscription and inventory, and are refreshed on later
 * resumes. bOnCreate lets the first onResume after onCreate skip that refresh.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Inventory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivityEnd extends AppCompatActivity implements View.OnClickListener {

    TextView tv_info;
    SLPurchases slPurchases = new SLPurchases();
    public VarMsg varMsg = new VarMsg();
    public SLErrorHandling errorHandling;

    SLProgressDialog ringProgressDialog = null;
    SLToolbar slToolbar = null;
    /**
     * Set true in onCreate so that the first onResume only clears it and returns; threadHandler
     * also clears it once loading ends.
     */
    boolean bOnCreate = false;

    Button bt_chapter, bt_books;
    private Button bt_kaufen;

    /**
     * Sizes of the two text lists, read from varMsg in threadHandler; they bound the 1-based page
     * counters.
     */
    private int nofPagesLicence, nofPagesNoLicence;
    public ArrayList<String> LicenceTextArray, NoLicenceTextArray;

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_end, menu);
        return true;
    }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    switch (item.getItemId()){
        case R.id.action_book:
            final Intent bookIntent = new Intent(this,ActivityMainBook.class);
            //Determine if on offlineMode
            if(SLVokabelTrainer.offline){
                AlertDialog alertDialog;
                // OK turns offline mode off, stores that in the shared preferences and then opens
                // book selection; Abbrechen only closes the dialog and leaves offline mode on.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                SLVokabelTrainer.offline = false;
                                SLPreferences.putOffline(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE),SLVokabelTrainer.offline);
                                startActivity(bookIntent);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(Html.fromHtml("<html><p>Um ein anderes Buch auszuw\u00e4hlen musst du den Offlinebetrieb beenden</p><p>M\u00f6chtest du den Offlinebetrieb beenden?</p></html>"));
                alertDialog.setTitle("Info");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", dialogClickListener);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",dialogClickListener);
                alertDialog.show();
            } else {
                // When online, the stored source ID and chapter ID are reset to "0" and their
                // texts to empty before book selection opens.
                SLPreferences.putSourceID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE),"0");
                SLPreferences.putSourceText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE),"");
                SLPreferences.putCID(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE),"0");
                SLPreferences.putChapterText(getSharedPreferences(SLPreferences.FILENAME, MODE_PRIVATE),"");
                startActivity(bookIntent);
            }
            break;
        case R.id.action_support:
            String sendTo = "kontakt@vokabelwerk.example";
            String mailSubject = "Vokabelwerk Latein Vokabelapp Meldung";
            // The mail body comes from HelpData and includes this activity's local class name; the
            // intent is text/plain ACTION_SEND with one recipient.
            String mailText = HelpData.emailMessageText(this.getLocalClassName());
            String[] recipientList = {sendTo};
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipientList);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
            startActivity(emailIntent);
            break;


        case R.id.action_hilfe:
            String className;
            className = this.getLocalClassName();
            Bundle helpbundle = new Bundle();
            // The help screen gets the current class name under the key "Activity".
            helpbundle.putString("Activity", className);
            Intent helpIntent = new Intent(this, ActivityHelp.class);
            helpIntent.putExtras(helpbundle);
            startActivity(helpIntent);
            break;


        case R.id.action_subscribe:
            Intent iPurchase = new Intent(this,ActivityPurchaseDlg.class);
            iPurchase.putExtra("Purpose","NewSubscription");
            startActivity(iPurchase);
            break;

        default:
            break;
    }
    // Every branch falls through to here, so the result is whatever the superclass returns for the
    // item.
    return super.onOptionsItemSelected(item);
}

    /**
     * Created in a field initializer while the activity is being built, so it is bound to the main
     * thread's looper and may touch views; what == 1 means the texts loaded.
     */
    Handler threadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Assumes onCreate already assigned ringProgressDialog before starting the worker
            // thread.
            ringProgressDialog.dismiss();
            if (msg.what == 1) {
                if (SLVokabelTrainer.isSubscriber){
                    LicenceTextArray = varMsg.getTextArray("endlicence");
                    nofPagesLicence = LicenceTextArray.size();
                    // The counter is 1-based and wraps: with 3 pages and a counter of 4 it resets
                    // to 1, shows index 0, then becomes 2 for the next visit.
                    if(SLVokabelTrainer.currEndPageLicence > nofPagesLicence){
                        SLVokabelTrainer.currEndPageLicence = 1;
                    }
                    // With an empty list nothing is shown, but the counter still increments and
                    // wraps again on the next visit.
                    if(nofPagesLicence > 0){
                        tv_info.setText(Html.fromHtml(LicenceTextArray.get(SLVokabelTrainer.currEndPageLicence-1)));
                    }
                    SLVokabelTrainer.currEndPageLicence++;
                } else {
                    NoLicenceTextArray = varMsg.getTextArray("endnolicense");
                    nofPagesNoLicence = NoLicenceTextArray.size();
                    if(SLVokabelTrainer.currEndPageNoLicence > nofPagesNoLicence){
                        SLVokabelTrainer.currEndPageNoLicence = 1;
                    }
                    if(nofPagesNoLicence > 0){
                        tv_info.setText(Html.fromHtml(NoLicenceTextArray.get(SLVokabelTrainer.currEndPageNoLicence-1)));
                    }
                    SLVokabelTrainer.currEndPageNoLicence++;
                }
                bOnCreate = false;
            } else {
                bOnCreate = false;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(ActivityEnd.this, ActivityError.class);
                intent.putExtra("CallEnvironment", "EndActivity");
                intent.putExtra("Reaction", "EXIT");
                intent.putExtra("ErrorMsg", "NoInternet");
                startActivity(intent);
                ActivityEnd.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Start and bind the local billing service
        SLPurchases.checkBillingComponentsState(this, "End");
        //Get the Subscription status
        if(SLVokabelTrainer.serviceBound){
            slPurchases.setSubscriptionStatus(this);
        }
        // Set before anything can trigger onResume, so the duplicate billing refresh there is
        // skipped once.
        bOnCreate = true;
        errorHandling = new SLErrorHandling();
        // The layout must be set before SLToolbar, setEndTitle and initViews, which all work on
        // its views.
        setContentView(R.layout.activity_end);
        slToolbar = new SLToolbar(this);
        setEndTitle();
        initViews();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Loading runs only when the device is online or the app is in offline mode; otherwise the
        // error screen replaces this one.
        if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Intent intent = new Intent(this, ActivityError.class);
            intent.putExtra("CallEnvironment", "EndActivity");
            intent.putExtra("Reaction", "EXIT");
            intent.putExtra("ErrorMsg", "NoInternet");
            startActivity(intent);
            finish();
        } else {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        // getMsgData runs off the main thread; its boolean result picks message 0
                        // or 1, and threadHandler does all UI work.
                        if(!varMsg.getMsgData(errorHandling)){
                            threadHandler.sendEmptyMessage(0);
                            return;
                        }
                        threadHandler.sendEmptyMessage(1);
                    }
                }
            };
            Thread thread = new Thread(run);
            // The dialog is created and shown before the thread starts, so the handler's dismiss
            // never sees a null field.
            ringProgressDialog = new SLProgressDialog(this);
            ringProgressDialog.show();
            thread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; later steps only run when returning to an existing screen, such as
        // after the purchase dialog.
        SLPurchases.checkBillingComponentsState(this, "End");
        if (bOnCreate){
            bOnCreate = false;
            return;
        }
        // Later resumes also check billing state with the "Chapter" tag and then reread the
        // subscription status.
        SLPurchases.checkBillingComponentsState(this,"Chapter");
        //Get the Subscription status
        if(SLVokabelTrainer.serviceBound){
            slPurchases.setSubscriptionStatus(this);
        }
        //if isSubscriber=true then get access date and expiry
        if(SLVokabelTrainer.includeBilling){
            if(!SLVokabelTrainer.isSubscriber){
                bt_kaufen.setText("Jetzt Premiumlizenz kaufen");
                bt_kaufen.setOnClickListener(this);
                bt_kaufen.setVisibility(View.VISIBLE);
            } else {
                Inventory inventory = slPurchases.getInventory(this);
                if(inventory != null) {
                    // The trial button shows only when the inventory holds exactly one purchase
                    // and it is "liz.030t"; any other combination hides it.
                    if(inventory.mPurchaseMap.size() == 1){
                        if(inventory.hasPurchase("liz.030t")){
                            bt_kaufen.setVisibility(View.VISIBLE);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
                            bt_kaufen.setOnClickListener(this);
                            // The expiry date is derived from the inventory and its validity days
                            // and formatted as two-digit day, month and year.
                            bt_kaufen.setText("Deine Probelizenz gültig bis "+ sdf.format(slPurchases.calculateExpiryDate(inventory, slPurchases.calculateValidityDays(inventory))) + " jetzt upgraden");
                        } else {
                            bt_kaufen.setVisibility(View.GONE);
                        }
                    } else {
                        bt_kaufen.setVisibility(View.GONE);
                    }
                } else {
                    bt_kaufen.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the chapter screen is then started explicitly instead of
        // returning to whatever was below.
        super.onBackPressed();
        Intent intent = new Intent(this,ActivityChapter.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_kaufen:
                Intent iPurchase = new Intent(this,ActivityPurchaseDlg.class);
                // Purpose "End" tells the purchase dialog where it was opened from; the menu entry
                // uses "NewSubscription".
                iPurchase.putExtra("Purpose","End");
                startActivity(iPurchase);
                break;
            case R.id.bt_repeat:
                //Determine which trainer is to be restarted
                Intent intentTrainer;
                // Repeat restarts the grammar trainer in GRAMMAR_ONLY mode and the translation
                // trainer in every other mode; this screen then closes.
                if(SLPreferences.testMode == SLPreferences.TestMode.GRAMMAR_ONLY) {
                    intentTrainer = new Intent(this,ActivityTrainerGrammar.class);
                } else {
                    intentTrainer = new Intent(this,ActivityTrainerTrans.class);
                }
                startActivity(intentTrainer);
                finish();
                break;

            case R.id.bt_chapter:
                Intent intent = new Intent(this, ActivityChapter.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    public void initViews() {
        bt_chapter = (Button) findViewById(R.id.bt_chapter);
        // bt_books holds the repeat button, so its clicks reach the bt_repeat case in onClick.
        bt_books = (Button) findViewById(R.id.bt_repeat);
        tv_info = (TextView) findViewById(R.id.tv_info);
        bt_kaufen = (Button) findViewById(R.id.bt_kaufen);
        //initialize onClick Listeners for buttons
        bt_chapter.setOnClickListener(this);
        bt_books.setOnClickListener(this);
        tv_info.setMovementMethod(ScrollingMovementMethod.getInstance());
        // This replaces the scrolling method set just above; LinkMovementMethod extends
        // ScrollingMovementMethod, so the text still scrolls and its links become clickable.
        tv_info.setMovementMethod(LinkMovementMethod.getInstance());

        // Without billing the button keeps whatever visibility and text the layout gives it.
        if(SLVokabelTrainer.includeBilling){
            if(!SLVokabelTrainer.isSubscriber){
                bt_kaufen.setText("Jetzt Premiumlizenz kaufen");
                bt_kaufen.setOnClickListener(this);
                bt_kaufen.setVisibility(View.VISIBLE);
            } else {
                // A subscriber's button stays hidden unless the inventory holds only the trial
                // purchase; a null inventory also hides it.
                Inventory inventory = slPurchases.getInventory(this);
                if(inventory != null) {
                    if(inventory.mPurchaseMap.size() == 1){
                        if(inventory.hasPurchase("liz.030t")){
                            bt_kaufen.setVisibility(View.VISIBLE);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
                            bt_kaufen.setOnClickListener(this);
                            bt_kaufen.setText("Deine Probelizenz gültig bis "+ sdf.format(slPurchases.calculateExpiryDate(inventory, slPurchases.calculateValidityDays(inventory))) + " jetzt upgraden");
                        } else {
                            bt_kaufen.setVisibility(View.GONE);
                        }
                    } else {
                        bt_kaufen.setVisibility(View.GONE);
                    }
                } else {
                    bt_kaufen.setVisibility(View.GONE);
                }
            }
        }
    }
    public void setEndTitle(){
        //Icon_Text 1. Linie links (in Verbindung mit der Offlineinformation in der 2. Zeile)

            if(SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID) && SLPreferences.VocIdVon > 0 && SLPreferences.VocIdBis > 0){
                slToolbar.setTvFirstLineLeft(SLPreferences.sharedChapterText);
                slToolbar.setTvFirstLineRestraint(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis);
            } else {
                slToolbar.setTvFirstLineLeft(SLPreferences.sharedChapterText);
                slToolbar.setTvFirstLineRestraint("");
            }
            // The second line is cleared first and then set to "offline" only in offline mode, so
            // it is empty when online.
            slToolbar.setTvSecLineStatus("");
        //Icon_Text 2. Linie links Offlineinformation
            String offText = "";
            if(SLVokabelTrainer.offline){
                offText = "offline";
            }
            slToolbar.setTvSecLineStatus(offText);
        }
    }
