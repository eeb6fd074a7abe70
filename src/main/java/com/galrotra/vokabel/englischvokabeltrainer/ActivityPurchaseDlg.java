/*
 * Shows the license screen: it checks the connection, loads message data on a worker thread, then
 * picks one of three layouts from how many purchases the billing inventory holds. Those layouts
 * are a purchase dialog (no purchase), an upgrade dialog (one purchase that checkUpgrade accepts)
 * or a license info screen. In both dialogs, checking a radio button fills an explanation text
 * through processOnCheckedChanged, and the buy button maps the choice to a SKU and starts the
 * purchase flow on the shared helper SLVokabelTrainer.mHelper. The flow's result comes back
 * through onActivityResult to that helper, which then calls the listener built in
 * processPurchaseDlgKaufen. Widget fields exist only after configureDlgUI has run on a freshly set
 * layout, so every listener depends on that order.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabResult;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Inventory;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Purchase;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.SkuDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityPurchaseDlg extends AppCompatActivity {

    /**
     * The widget fields below stay null until configureDlgUI looks them up after setContentView;
     * createPurchaseInfo uses local views instead and never sets them.
     */
    TextView tvHeader;
    TextView tvCaption;
    TextView tvLicenceConditions;
    AppCompatRadioButton rbProbe;
    AppCompatRadioButton rbHalbjahr;
    AppCompatRadioButton rbJahr;
    AppCompatRadioButton rbDreiJahre;
    Button btKaufen;
    Button btBack;
    RadioGroup rgLicence;
    /**
     * Created and shown in onCreate just before the worker thread starts, so it is never null when
     * threadHandler dismisses it.
     */
    SLProgressDialog ringProgressDialog;
    /**
     * Shared by inventory lookup, the upgrade check, date arithmetic and the worker threads that
     * record purchase outcomes.
     */
    SLPurchases slPurchases = new SLPurchases();
    /**
     * Its getMsgData runs on the worker thread; a false result is handled the same way as a
     * missing connection.
     */
    public VarMsg varMsg = new VarMsg();
    public SLErrorHandling errorHandling;
    /**
     * Filled from the "Purpose" intent extra in onCreate and passed to insertSubscription for both
     * successful and failed purchases; getStringExtra gives null when the extra is absent.
     */
    String Purpose = "";
    /**
     * Replaced by a new toolbar each time one of the three layouts is built.
     */
    SLToolbar slToolbar = null;
    boolean bOnCreate = false;



    /**
     * Either redirects to the error screen at once or starts the background load whose result
     * arrives in threadHandler; no layout is set here, so the screen shows only the progress
     * dialog until the handler builds one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        errorHandling = new SLErrorHandling();

        Intent i = getIntent();
        Purpose = i.getStringExtra ( "Purpose" );

        // The offline flag lets the screen continue without a network; only when both checks fail
        // does the error activity open with Reaction "STAY" and this activity finish.
        if ((!AppStatus.getInstance(this).isOnline()) && (!SLVokabelTrainer.offline)) {

            Intent intent = new Intent ( ActivityPurchaseDlg.this, ActivityError.class );
            intent.putExtra("CallEnvironment","PurchaseDlgActivity");
            intent.putExtra("Reaction", "STAY");
            intent.putExtra("ErrorMsg", "NoInternet");
            startActivity(intent);

            finish();

        }
        else {

            // Runs on the worker thread and touches no views; it reports only through message
            // codes, 0 when getMsgData fails and 1 otherwise, so that all UI work happens in
            // threadHandler on the main thread.
            Runnable checkRunnable = new Runnable() {

                public void run() {

                    synchronized (this) {

                        if (!varMsg.getMsgData (errorHandling)) {

                            threadHandler.sendEmptyMessage(0);

                        } else {

                            threadHandler.sendEmptyMessage(1);

                        }
                    }

                }

            };

            Thread thread = new Thread (checkRunnable);

            // The dialog is shown before the thread starts, so even a very fast worker cannot
            // reach the dismiss call before the dialog exists.
            ringProgressDialog = new SLProgressDialog ( ActivityPurchaseDlg.this );
            ringProgressDialog.show();
            thread.start();
        }

    }

    /**
     * Runs on every resume, including the first one right after onCreate, before the handler has
     * built any layout.
     */
    @Override
    protected void onResume() {

        SLPurchases.checkBillingComponentsState ( this, "Chapter" );
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();

    }

    /**
     * The purchase flow started with request code 10010 returns here; the helper consumes that
     * result and fires the purchase listener. With no helper, the method returns without calling
     * super.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {

        // Pass on the activity result to the helper for handling
        if ( SLVokabelTrainer.mHelper == null ) return;
        if ( !SLVokabelTrainer.mHelper.handleActivityResult(requestCode, resultCode, data) ) {
            // not handled by the helper

            super.onActivityResult ( requestCode, resultCode, data );
        }

        super.onActivityResult ( requestCode, resultCode, data );

    }

    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper and handleMessage may touch views.
     */
    Handler threadHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                // Same reaction as the synchronous connection check in onCreate.
                case 0: { /* No Internet connection and no offline mode */

                    Intent intent = new Intent ( ActivityPurchaseDlg.this, ActivityError.class );
                    intent.putExtra("CallEnvironment","PurchaseDlgActivity");
                    intent.putExtra("Reaction", "STAY");
                    intent.putExtra("ErrorMsg", "NoInternet");
                    startActivity(intent);
                    finish();

                    break;
                }

                case 1: {

                    // When the service is not bound, no layout is built and only the progress
                    // dialog is dismissed below.
                    if (SLVokabelTrainer.serviceBound) {   /* Inventory is only queried while the billing service is bound */

                        // A null inventory leads to an info dialog whose OK button closes the
                        // activity.
                        final Inventory inventory = slPurchases.getInventory ( ActivityPurchaseDlg.this );

                        if ( inventory == null ) {

                            AlertDialog alertDialog = new AlertDialog.Builder( ActivityPurchaseDlg.this ).create();
                            String msg = "<html><p>Keine Verbindung zum Google Play Store. Versuche es später noch mal.</p></html>";
                            alertDialog.setMessage ( Html.fromHtml (msg) );
                            alertDialog.setTitle ( "Info" );
                            alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    finish();

                                }
                            });

                            alertDialog.show();

                        }
                        else {

                            boolean licenseExpired = SLVokabelTrainer.licenseExpired;

                            // A stored fraud flag blocks every purchase and info screen; the only
                            // exit is OK, which finishes the activity.
                            if (SLPreferences.PurchaseFraud) {

                                AlertDialog alertDialog = new AlertDialog.Builder( ActivityPurchaseDlg.this ).create();

                                String msg = "<html><p>Beim Kauf einer Lizenz wurden Unregelmäßigkeiten festgestellt, die auf unlautere Absichten hinweisen. Alle Kaufaktivitäten wurden daraufhin gesperrt. Sollte diese Sperre ungerechtfertigt sein, wende dich bitte an support@mail.example und gib die Auftragsnummer (GPA) deiner Lizenz an.</p></html>";
                                alertDialog.setMessage ( Html.fromHtml (msg) );
                                alertDialog.setTitle ( "Info" );
                                alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();

                                    }
                                });

                                alertDialog.show();

                            }
                            else {

                                // The number of owned purchases selects the screen: 0 gives the
                                // purchase dialog, 1 gives the upgrade dialog or the info screen,
                                // and 2 (trial plus upgrade) gives the info screen; other counts
                                // build no layout.
                                if ( inventory.mPurchaseMap.size() == 1 ) { /* Anwender hat bereits eine Lizenz, kann UPgrade machen */

                                    // checkUpgrade decides whether the single purchase may still
                                    // be upgraded; createUpgradeDlg then reads purchase
                                    // "liz.030t".
                                    if ( slPurchases.checkUpgrade ( inventory )  )

                                        createUpgradeDlg ( inventory );

                                    else

                                        createPurchaseInfo ( inventory );
                                }

                                else if ( inventory.mPurchaseMap.size() == 0 ) { /* Anwender hat noch keine Lizenz gekauft */

                                    createPurchaseDlg ( inventory );
                                }

                                else if ( inventory.mPurchaseMap.size() == 2 ) { /* Anwender hat bereits eine Lizenz und eine Upgrade-Lizenz */

                                    createPurchaseInfo ( inventory );
                                }
                            }

                        }

                    }
                    break;

                }
            }

            // Reached for both message codes, after any alert has been shown, so the progress
            // dialog never stays on top.
            ringProgressDialog.dismiss();

        }

    };

    /**
     * The order matters: setContentView first, then configureDlgUI to look up the widgets, then
     * the texts and listeners that use them.
     */
    private void createPurchaseDlg ( final Inventory inventory ) {

        setContentView ( R.layout.activity_purchasedlg );

        configureDlgUI ( false );

        slToolbar = new SLToolbar ( this );

        String caption = "Lizenzauswahl";
        slToolbar.setTvFirstLineLeft ( caption );

        String offlineTxt = "";
        if ( SLVokabelTrainer.offline )

            offlineTxt = "offline";

        slToolbar.setTvFirstLineStatus ( offlineTxt );

        // Update the UI
        for ( String SKU : inventory.mSkuMap.keySet() ) {

            SkuDetails sd = inventory.getSkuDetails ( SKU );

            String price = sd.getPrice();
            String description = sd.getDescription();

            String ReText = "";
            // Only the trial product's text adds the note that the trial can be upgraded with its
            // price credited.
            if ( SKU.contains ( "030t" ) ) {

                ReText = description +" (" + price + "). Kann innerhalb der Laufzeit upgegradet werden auf Halbjahres- oder Jahreslizenz (Preis wird angerechnet)";
                rbProbe.setText ( ReText );
            }

            else if ( SKU.contains ( "183t" ) ) {

                ReText = description +" (" + price + ")";
                rbHalbjahr.setText ( ReText );
            }

            if ( SKU.contains ( "366t" ) ) {

                ReText = description +" (" + price + ")";
                rbJahr.setText ( ReText );
            }
            if ( SKU.contains ( "1096t" ) ) {

                ReText = description +" (" + price + ")";
                rbDreiJahre.setText( ReText );
            }
        } // for

        // Probelizenz ein- oder ausblenden
        String sOfferProbe = SLVokabelTrainer.getMiscValue("offerProbe");
        // The trial option stays visible only when the misc value is non-empty and lacks "false";
        // "true" keeps it, while "false" or "" hides it.
        if ((sOfferProbe.contains("false") ) || ( sOfferProbe.isEmpty() ))

            rbProbe.setVisibility( View.GONE );

        // bUpgrade is false here, so every validity period in the info text starts today.
        rgLicence.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedID) {

                processOnCheckedChanged (inventory, checkedID, false );

            }

        });

        btKaufen.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With nothing checked, only a hint dialog appears, its OK button does nothing
                // beyond closing it, and no purchase starts.
                if ( !(rbProbe.isChecked() || rbHalbjahr.isChecked() || rbJahr.isChecked() || rbDreiJahre.isChecked() ) ) {

                    AlertDialog alertDialog = new AlertDialog.Builder( ActivityPurchaseDlg.this ).create();
                    String msg = "<html><p>Bitte wähle erst die Lizenz aus, die du kaufen möchtest.</p></html>";
                    alertDialog.setMessage ( Html.fromHtml (msg) );
                    alertDialog.setTitle ( "Info" );
                    alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {



                        }
                    });

                    alertDialog.show();

                }

                else {

                    // Each visible button maps to a fixed product ID that is passed to the
                    // purchase flow; at least one button is checked here, so SKU is never left
                    // empty.
                    String SKU = "";

                    if ( rbProbe.isChecked() )

                        SKU = "liz.030t";

                    else if ( rbHalbjahr.isChecked() )

                        SKU = "liz.183t";

                    else if ( rbJahr.isChecked() )

                        SKU = "liz.366t";

                    else if ( rbDreiJahre.isChecked() )

                        SKU = "liz.1096t";

                    processPurchaseDlgKaufen ( SKU );

                }

            }

        });

        btBack.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }

    /**
     * Relies on the inventory holding a purchase for "liz.030t" and on SKU details for "uliz.153t"
     * and "uliz.336t"; the handler calls it only after checkUpgrade has accepted the single
     * purchase.
     */
    private void createUpgradeDlg ( final Inventory inventory ) {

        setContentView(R.layout.activity_purchasedlg);

        // The upgrade layout reuses the half-year and year buttons for the two upgrade products;
        // the trial and three-year buttons are hidden.
        configureDlgUI ( true );

        slToolbar = new SLToolbar ( this );

        String caption = "Lizenzauswahl";
        slToolbar.setTvFirstLineLeft( caption );

        String offlineTxt = "";
        if ( SLVokabelTrainer.offline )

            offlineTxt = "offline";

        slToolbar.setTvFirstLineStatus( offlineTxt );

        long purchDate = inventory.getPurchase ( "liz.030t" ).getPurchaseTime();
        Date date = new Date ( purchDate );
        // The expiry shown in the header is the trial's purchase time plus 30 days, e.g. a
        // purchase on day D is shown as valid until D + 30.
        Date addedDate = slPurchases.addDaysToTimestamp( purchDate, 30 );

        DateFormat DateFormat_German = new SimpleDateFormat ( "dd.MM.yyyy" );

        String headerText =
                "Du hast am " + DateFormat_German.format( date ) + " eine 30-Tage-Probe-Premiumlizenz erworben, die bis zum " +
                        DateFormat_German.format( addedDate ) + " gültig ist. Du kannst deine Lizenz jetzt upgraden.";
        tvHeader.setText( headerText );

        // Update the UI
        SkuDetails sd = inventory.getSkuDetails("uliz.153t");
        String price = sd.getPrice();
        String description = sd.getDescription();

        String ReText = description +" (" + price + ")";
        rbHalbjahr.setText(ReText);

        // Each upgrade product's description and price replace the layout text of its button.
        sd = inventory.getSkuDetails( "uliz.336t" );
        price = sd.getPrice();
        description = sd.getDescription();

        ReText = description +" (" + price + ")";
        rbJahr.setText(ReText);

        // bUpgrade is true, so the info text counts validity from the trial's purchase date rather
        // than from today.
        rgLicence.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedID) {

                processOnCheckedChanged ( inventory, checkedID, true );

            }

        });

        btKaufen.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the two upgrade options can be checked in this layout.
                if ( !(rbHalbjahr.isChecked() || rbJahr.isChecked() ) ) {

                    AlertDialog alertDialog = new AlertDialog.Builder( ActivityPurchaseDlg.this ).create();

                    String msg = "<html><p>Bitte wähle erst die Lizenz aus, die du kaufen möchtest.</p></html>";
                    alertDialog.setMessage ( Html.fromHtml(msg) );

                    alertDialog.setTitle ( "Info" );

                    alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {



                        }
                    });

                    alertDialog.show();

                }

                else {

                    String SKU = "";

                    if ( rbHalbjahr.isChecked() )

                        SKU = "uliz.153t";

                    else if ( rbJahr.isChecked() )

                        SKU = "uliz.336t";

                    processPurchaseDlgKaufen ( SKU );

                }

            }

        });

        btBack.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }

    /**
     * Uses its own layout and local views and never calls configureDlgUI, so the purchase dialog's
     * widget fields are not touched.
     */
    private void createPurchaseInfo( Inventory inventory ) {

        TextView tvLicenseDescr;
        TextView tvOrderID;
        TextView tvPurchaseDate;
        TextView tvExpiryDate;

        DateFormat DateFormat_German = new SimpleDateFormat ( "dd.MM.yyyy" );

        setContentView ( R.layout.activity_purchaseinfo);
        
        slToolbar = new SLToolbar ( this );
        String caption = "Lizenzinfo";
        slToolbar.setTvFirstLineLeft ( caption );
        
        String offlineTxt = "";
        if ( SLVokabelTrainer.offline )
            
            offlineTxt = "offline";
        
        slToolbar.setTvFirstLineStatus ( offlineTxt );

        tvLicenseDescr	=  ( TextView ) findViewById( R.id.tvLicenseDescr );
        tvOrderID		=  ( TextView ) findViewById( R.id.tvOrderID );
        tvPurchaseDate	=  ( TextView ) findViewById( R.id.tvPurchaseDate );
        tvExpiryDate	=  ( TextView ) findViewById( R.id.tvExpiryDate );

        Date purchDate;
        Date expiryDate;

        // Update the UI
        // Nur eine Lizenz
        if ( inventory.mPurchaseMap.size() == 1 )

            for ( String SKU : inventory.mPurchaseMap.keySet() ) {

                Purchase p = inventory.getPurchase( SKU );
                SkuDetails sdLicDescr = inventory.getSkuDetails( p.getSku() );

                String subDescr = sdLicDescr.getDescription();
                tvLicenseDescr.setText ( subDescr );

                // Auftragsnummer (Order-ID)
                tvOrderID.setText( p.getOrderId() );

                // Kaufdatum
                purchDate = new Date ( p.getPurchaseTime() );
                tvPurchaseDate.setText( DateFormat_German.format ( purchDate ) );

                // Ablaufdatum
                if (slPurchases.isPurchaseSub ( inventory ) )

                    tvExpiryDate.setText ( "automatische Verlängerung" );

                else {

                    int intValidDays =  slPurchases.calculateValidityDays(inventory);
                    expiryDate = slPurchases.calculateExpiryDate(inventory, intValidDays);
                    tvExpiryDate.setText(DateFormat_German.format(expiryDate));

                }
            }

            // Probelizenz und Upgrade
        else if (inventory.mPurchaseMap.size() == 2) {

            for (String SKU : inventory.mPurchaseMap.keySet()) {

                if (! SKU.contentEquals("liz.030t")) { // Upgrade

                    Purchase p = inventory.getPurchase( SKU );

                    SkuDetails sdLicDescr = inventory.getSkuDetails( p.getSku() );
                    String subDescr = sdLicDescr.getDescription();
                    tvLicenseDescr.setText( subDescr );

                    int intValidDays = slPurchases.calculateValidityDays( inventory );
                    expiryDate = slPurchases.calculateExpiryDate( inventory, intValidDays );
                    tvExpiryDate.setText( DateFormat_German.format( expiryDate ) );

                    // Auftragsnummer (Order-ID des upgegradeten Produkts)
                    tvOrderID.setText( p.getOrderId() );

                }

                else {  // Probelizenz (nur das Kaufdatum wird angezeigt)

                    Purchase p = inventory.getPurchase ( SKU );

                    // Kaufdatum
                    purchDate = new Date( p.getPurchaseTime() );
                    tvPurchaseDate.setText( DateFormat_German.format ( purchDate ) );

                }

            }

        }

        // btOK belongs to the info layout, which is set a few lines above, so findViewById can
        // find it here.
        Button btOK = ( Button ) findViewById ( R.id.btOK );
        btOK.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }

    /**
     * Rebuilds the caption and the HTML explanation each time the radio selection changes. The
     * start date is the trial's purchase date in upgrade mode and today otherwise, and the end
     * date is that start plus the option's day count. For example, a new half-year license ends at
     * today + 183 days, while a year upgrade ends at trial purchase + 366 days.
     */
    void processOnCheckedChanged ( Inventory inventory, int checkedID, boolean bUpgrade ) {

        DateFormat DateFormat_German;
        long purchDate = 0;
        Date date = null;

        if ( bUpgrade ) {

            // Upgrade mode needs the trial purchase; in the other mode purchDate stays 0 and date
            // stays null, and neither is used.
            purchDate = inventory.getPurchase ( "liz.030t" ).getPurchaseTime();
            date = new Date ( purchDate );

        }

        DateFormat_German = new SimpleDateFormat ( "dd.MM.yyyy" );
        String dialogTitle = "Infos zu ";
        long todayTime = System.currentTimeMillis();
        String todayText = DateFormat_German.format( new Date ( todayTime ) );

        String text;

        if ( bUpgrade ) {

            text = "<html><p><i><strong>Wie wäre die Gültigkeit der Lizenz?</strong></i></p>";
            text +=
                    "<p>Die Lizenz wäre gültig ab Kaufdatum der Probelizenz, also vom " + DateFormat_German.format( date );
        }

        else {

            text = "<html><p><i><strong>Wie wäre die Gültigkeit der Lizenz?</strong></i></p>";
            text +=
                    "<p>Die Lizenz wäre gültig vom " + todayText;
        }

        text += " bis zum ";

        // The text is scrolled back to the top and the scrollbar stays visible, so a newly chosen
        // option's text always starts from its first line.
        tvLicenceConditions.setScrollbarFadingEnabled(false);
        tvLicenceConditions.setScrollBarFadeDuration(0);
        tvLicenceConditions.scrollTo(0,0);

        // The trial text also quotes the upgrade prices from the "uliz" products, so their SKU
        // details must be present in the inventory even in the purchase dialog.
        if ( checkedID == R.id.rbProbe ) {

            dialogTitle += inventory.getSkuDetails ( "liz.030t" ).getDescription();
            text += DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 30 ) ) + "</p>";
            text += "<p><i><strong>Ist ein Upgrade möglich?</strong></i></p>" +
                    "<p> Ja, die Lizenz könnte bis zum "+
                    DateFormat_German.format ( slPurchases.addDaysToTimestamp( todayTime, 30 ) ) + " auf eine Halbjahreslizenz für " +
                    inventory.getSkuDetails ( "uliz.153t" ).getPrice() + " oder eine Jahreslizenz für " +
                    inventory.getSkuDetails ( "uliz.336t" ).getPrice() + " upgegradet werden." +
                    " Wie du siehst, wird der Preis der Probelizenz auf die jeweilige Lizenz angerechnet. Die Gültigkeit der Upgrade-Lizenz beginnt dann mit dem Kaufdatum der Probelizenz. Die Halbjahreslizenz wäre nach dem Upgrade vom " +
                    todayText + " bis zum " + DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 183 ) ) +
                    " gültig, die Jahreslizenz vom " + todayText + " bis zum " + DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 366 ) ) + " gültig.</p>";
        }

        else if ( checkedID == R.id.rbHalbjahr ) {

            if ( bUpgrade ) {

                dialogTitle += inventory.getSkuDetails ( "uliz.153t" ).getDescription();
                text += DateFormat_German.format( slPurchases.addDaysToTimestamp( purchDate, 183 ) ) + "</p>";


            }

            else {

                dialogTitle += inventory.getSkuDetails ( "liz.183t" ).getDescription();
                text += DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 183 ) ) + "</p>";

            }

            // The note that no upgrade is possible applies only to a new half-year purchase, not
            // to the half-year upgrade.
            if ( !bUpgrade )

                text += "<p><i><strong>Ist ein Upgrade möglich?</strong></i></p><p> Nein, ein Upgrade auf eine Jahreslizenz ist nicht möglich.</p>";

        }

        else if ( checkedID == R.id.rbJahr ) {

            if ( bUpgrade ) {

                dialogTitle += inventory.getSkuDetails ( "uliz.336t" ).getDescription();
                text += DateFormat_German.format( slPurchases.addDaysToTimestamp( purchDate, 366 ) ) + "</p>";

            }

            else {

                dialogTitle += inventory.getSkuDetails ( "liz.366t" ).getDescription();
                text += DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 366 ) ) + "</p>";

            }
        }

        else if ( checkedID == R.id.rbDreiJahre ) {

            dialogTitle += inventory.getSkuDetails ( "liz.1096t" ).getDescription();
            text += DateFormat_German.format( slPurchases.addDaysToTimestamp( todayTime, 1096 ) ) + "</p>";

        }

        // Only the first entry of each text array is appended; these entries are added after the
        // option text and before the closing html tag, so they are shown for every option.
        text += VarMsg.getTextArray ( "payment_methods" ).get ( 0 ); // Die akzeptierten Zahlungsmittel
        text += VarMsg.getTextArray ( "auto_renew" ).get ( 0 ); // Hinweis auf automatische Verlängerung

        // Anmerkungen für die Vorteile in der Premiumversion
        text += VarMsg.getTextArray ( "licence_advantages" ).get ( 0 );

        text += "</html>";

        // Both strings are converted with Html.fromHtml, so the product descriptions may carry
        // markup.
        tvCaption.setText ( Html.fromHtml (dialogTitle) );
        tvLicenceConditions.setText ( Html.fromHtml(text) );

    }

    /**
     * Starts the purchase flow and defines how its result is handled: each outcome is recorded on
     * a worker thread while the main thread updates isSubscriber and either closes the screen or
     * shows a dialog.
     */
    void processPurchaseDlgKaufen (final String SKU ) {

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

                if (result.isSuccess()) {

                    Runnable saveRunnable = new Runnable() {

                        public void run() {

                            synchronized ( this ) {

                                // On success the purchased SKU is stored; SourceID is parsed with
                                // Integer.parseInt inside the worker thread.
                                slPurchases.insertSubscription( Purpose,
                                        purchase.getSku(), Integer.parseInt( SLPreferences.SourceID ), SLPreferences.sharedSourceText);

                            }

                        }

                    };

                    Thread thread = new Thread ( saveRunnable );
                    thread.start();

                    // The activity finishes right away and does not wait for the recording thread.
                    SLVokabelTrainer.isSubscriber = true;

                    finish();

                }

                else {

                    // Bei Scheitern des Kaufs wird die Fehlermeldung gespeichert
                    Runnable saveRunnable = new Runnable() {

                        public void run() {

                            synchronized ( this ) {

                                // On failure the same call stores the result message in place of a
                                // SKU, so failed attempts are recorded too.
                                slPurchases.insertSubscription( Purpose,
                                        result.getMessage(), Integer.parseInt( SLPreferences.SourceID ), SLPreferences.sharedSourceText);

                            }

                        }

                    };

                    Thread thread = new Thread ( saveRunnable );
                    thread.start();

                    SLVokabelTrainer.isSubscriber = false;

                    // Only response code -1003 shows this dialog; for any other failure the screen
                    // stays open with no message.
                    if ( result.getResponse() == -1003 ) {

                        AlertDialog alertDialog = new AlertDialog.Builder( ActivityPurchaseDlg.this ).create();
                        String msg = "<html><p>Beim Kauf der Lizenz wurden Unregelmäßigkeiten festgestellt, die auf unlautere Absichten hinweisen. Alle Kaufaktivitäten werden gesperrt. Sollte diese Sperre ungerechtfertigt sein, wende dich bitte an support@mail.example und gib die Auftragsnummer (GPA) deiner Lizenz an.</p></html>";
                        alertDialog.setMessage ( Html.fromHtml (msg) );
                        alertDialog.setTitle ( "Info" );
                        alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // The fraud flag is written to preferences only when the user
                                // confirms with OK, and the activity then closes.
                                SharedPreferences sp = getSharedPreferences(SLPreferences.FILENAME, 0);
                                SLPreferences.putPurchaseFraud ( sp, true );
                                finish();

                            }

                        });

                        alertDialog.show();

                    }

                }

            }

        };

        try {

            // Request code 10010 is the one whose result onActivityResult hands back to the
            // helper, which then calls mPurchaseFinishedListener.
            SLVokabelTrainer.mHelper.launchPurchaseFlow ( this, SKU, 10010, mPurchaseFinishedListener );

        } catch (IabHelper.IabAsyncInProgressException e) {

            // Ein anderer asynchroner Vorgang läuft bereits; der Kauf wird nicht gestartet

        }

    }

    /**
     * Must run right after setContentView of the purchase layout, because every lookup here reads
     * the current content view and the listeners set afterwards use these fields.
     */
    private void configureDlgUI ( boolean bUpgrade ) {

        tvHeader =  ( TextView ) findViewById( R.id.tvHeader );
        rbProbe =  ( AppCompatRadioButton ) findViewById( R.id.rbProbe );
        rbHalbjahr =  ( AppCompatRadioButton ) findViewById( R.id.rbHalbjahr );
        rbJahr =  ( AppCompatRadioButton ) findViewById( R.id.rbJahr );
        rbDreiJahre =  ( AppCompatRadioButton ) findViewById( R.id.rbDreiJahre );
        tvCaption =  ( TextView ) findViewById( R.id.tvCaption );
        tvLicenceConditions =  ( TextView ) findViewById( R.id.tvLicenceConditions );
        tvLicenceConditions.setMovementMethod ( ScrollingMovementMethod.getInstance() ) ;
        btKaufen =  ( Button ) findViewById( R.id.btKaufen );
        btBack =  ( Button ) findViewById( R.id.btBack );
        rgLicence	= (RadioGroup) findViewById ( R.id.rgLicence );

        // Upgrades nur von Probelizenz auf Halbjahres- oder Jahreslizenz
        if ( bUpgrade ) {

            rbProbe.setVisibility ( View.GONE );
            rbDreiJahre.setVisibility ( View.GONE );

        }

        // The AppID rule is applied after the upgrade rule, so with AppID 2 the three-year option
        // is hidden in both modes.
        if ( SLVokabelTrainer.AppID == 2 ) // Für AppID 2 keine Dreijahreslizenz anbieten

            rbDreiJahre.setVisibility( View.GONE );

    }

}
