/*
 * Shows an info screen whose caption and body depend on the "Purpose" intent extra, with a buy
 * button that opens the purchase dialog and a back button. onCreate fills the toolbar from shared
 * preference state and wires both buttons. If there is no connection and the app is not in offline
 * mode, it hands over to the error screen. Otherwise a background thread loads the message texts
 * while a progress dialog is shown. The thread reports success or failure to threadHandler, which
 * fills the text view or opens the error screen, and always dismisses the dialog.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityMsgWithPurchaseDlg extends AppCompatActivity {

    public VarMsg varMsg = new VarMsg();
    public ArrayList<String> TextArray;
    private TextView tvInfo;
    private TextView tvCaption;
    private Button btKaufen;
    private Button btBack;
    public SLErrorHandling errorHandling;

    private int nofPages;
    private int currPage;

    SLProgressDialog ringProgressDialog = null;

    String Purpose = "";

    SLToolbar slToolbar = null;

    boolean bOnCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        errorHandling = new SLErrorHandling();
        Intent intent = getIntent();
        // Purpose picks both the toolbar caption and the text set loaded later, and the contains
        // checks below expect this extra to be set.
        Purpose = intent.getStringExtra("Purpose");

        setContentView(R.layout.activity_msgwithpurchasedlg);

        tvInfo = (TextView) findViewById(R.id.tv_info);
        btKaufen = (Button) findViewById(R.id.btKaufen);
        btBack = (Button) findViewById(R.id.btBack);
        tvCaption = (TextView) findViewById(R.id.tvCaption);
        tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        // LinkMovementMethod extends ScrollingMovementMethod, so this second call keeps scrolling
        // and also makes links in the HTML text clickable.
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());

        slToolbar = new SLToolbar(this);
        String sa = "";
        if (SLVokabelTrainer.offline) {
            sa = "offline";}
        slToolbar.setTvFirstLineStatus(sa);
        if (SLPreferences.sharedChapterText.isEmpty()) {
            slToolbar.setTvFirstLineLeft("keine Lektion gewählt");
        }
        else {
            slToolbar.setTvFirstLineLeft(SLPreferences.sharedChapterText);
        }
        slToolbar.setTvSecLineRestraint("");
        // The range line appears only when the stored restraint belongs to the current chapter and
        // both bounds are positive. For example, RestraintCID 5 with sharedCID "5" and ids 3 and 9
        // shows "VocTxtVon -> VocTxtBis".
        if(SLPreferences.RestraintCID == Integer.parseInt(SLPreferences.sharedCID) && SLPreferences.VocIdVon > 0 && SLPreferences.VocIdBis > 0) {
            slToolbar.setTvSecLineRestraint(SLPreferences.VocTxtVon + " -> " + SLPreferences.VocTxtBis);
        }

        // These are substring checks and the first match wins, so a purpose containing several
        // keys gets the caption of the earliest branch. A purpose matching none keeps the chapter
        // caption.
        if (Purpose.contains("currrestraint")) {
            slToolbar.setTvFirstLineLeft("Info zur Lektionseinschränkung");
        }
        else if (Purpose.contains("offlinenolicence")) {
            slToolbar.setTvFirstLineLeft("Info zum Offlinebetrieb");
        }
        else if (Purpose.contains("currreverse")) {
            // If AppID is neither the Latin nor the English app, the caption is left unchanged.
            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App) {
                slToolbar.setTvFirstLineLeft("Info zu Deutsch - Latein");
            } else if (SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
                slToolbar.setTvFirstLineLeft("Info zu Deutsch - Englisch");
            }
        }
        else if (Purpose.contains("currmode")) {
            slToolbar.setTvFirstLineLeft("Info zur Grammatikabfrage");
        }
        else if (Purpose.contains("expired")) {
            slToolbar.setTvFirstLineLeft("Info zum Lizenzablauf");
            tvCaption.setText(Html.fromHtml("Deine Premiumlizenz ist abgelaufen."));
        }

        btKaufen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without billing the click does nothing. With billing it clears the expired flag
                // and closes this screen after starting the purchase dialog.
                if (SLVokabelTrainer.includeBilling) {
                    Intent intent = new Intent(ActivityMsgWithPurchaseDlg.this, ActivityPurchaseDlg.class);
                    startActivity(intent);
                    SLVokabelTrainer.licenseExpired = false;
                    finish();
                }
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SLVokabelTrainer.licenseExpired = false;
                finish();
            }
        });

        currPage = 1;
        nofPages = 0;

        // An online check only matters outside offline mode. Failing it opens the error screen
        // instead of loading texts.
        if (!AppStatus.getInstance(this).isOnline() && !SLVokabelTrainer.offline) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Intent intent1 = new Intent(this, ActivityError.class);
            intent1.putExtra("CallEnvironment", "MsgWithSubscriptionDlg");
            intent1.putExtra("Reaction", "STAY");
            intent1.putExtra("ErrorMsg", "NoInternet");
            startActivity(intent1);
            finish();
        } else {
            // Load the message texts in the background; the handler gets 1 on success, 0 on failure
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The lock is on the Runnable itself, so it serializes only callers of this
                    // same instance.
                    synchronized (this) {
                        if (varMsg.getMsgData(errorHandling)) {
                            threadHandler.sendEmptyMessage(1);
                        } else {
                            threadHandler.sendEmptyMessage(0);
                        }
                    }
                }
            };
            Thread thread = new Thread(runnable);
            // The dialog is shown before the thread starts, so the handler always has a dialog to
            // dismiss.
            ringProgressDialog = new SLProgressDialog(this);
            ringProgressDialog.show();

            thread.start();
        }
    }

    /**
     * Created during field initialization on the UI thread, this Handler runs handleMessage there,
     * so views can be updated safely. A message of 1 means the texts loaded; any other value is
     * treated as failure.
     */
    Handler threadHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                TextArray = varMsg.getTextArray(Purpose);
                nofPages = TextArray.size();
                // The page count is capped at 1, so only the first text of the set is ever shown.
                if (nofPages > 1)
                    nofPages = 1;
                currPage = 1;
                // For these purposes the first licence_advantages text is appended after the
                // purpose text, separated by paragraph markup.
                if (Purpose.contains("offlinenolicence") || Purpose.contains("currrestraint") || Purpose.contains("currmode") || Purpose.contains("currreverse")) {
                    ArrayList CurrTextArray = varMsg.getTextArray("licence_advantages");
                    tvInfo.setText(Html.fromHtml(TextArray.get(0) + "<p></<p>" + CurrTextArray.get(0)));
                }
                else{
                    // This branch needs at least one entry in TextArray, because get(0) is read
                    // directly.
                    tvInfo.setText(Html.fromHtml(TextArray.get(0)));
                }
            }
            else {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(ActivityMsgWithPurchaseDlg.this, ActivityError.class);
                intent.putExtra("CallEnvironment", "MsgWithSubscriptionDlg");
                intent.putExtra("Reaction", "STAY");
                intent.putExtra("ErrorMsg", "NoInternet");
                startActivity(intent);
                finish();
            }
            // The dialog is dismissed in both branches, including after the error screen has been
            // started.
            ringProgressDialog.dismiss();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The billing state is checked again on every resume, including after returning from
        // another activity.
        SLPurchases.checkBillingComponentsState(this, "Chapter");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
