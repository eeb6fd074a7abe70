/*
 * Shows an error screen whose German HTML message is chosen from the static error state in
 * SLErrorHandling or from the intent's "ErrorMsg" and "Reaction" extras, and records each handled
 * error as an ErrTrackItem in the shared SLVokabelTrainer.errTrackCache. The OK button and the
 * back key both end the screen; when the reaction contains "EXIT", they first send the user to
 * ActivityMainBook with an exit flag. They also clear the static error state. When the device is
 * online, onCreate calls emptyErrTrackCache, which starts a background thread running
 * insertErrTracking. That method posts cached items one at a time to a server script and removes
 * each item only after the server confirms it.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityError extends AppCompatActivity {
    Button bt_ok;
    TextView tv_msg;
    /**
     * The next four fields come from the launching intent's extras; CallEnvironment also picks the
     * toolbar's second-line label at the end of onCreate.
     */
    String CallEnvironment = "";
    /**
     * Decides what the OK button does: any value containing "EXIT" returns to ActivityMainBook
     * with an exit flag, anything else just closes this screen. The error-type branches in
     * onCreate overwrite the value taken from the intent.
     */
    String Reaction = "";
    String ErrorMsg = "";
    String SubMsg = "";
    SLToolbar slToolbar = null;
    boolean bOnCreate = false;

    /**
     * Messages paired by outcome: the "Exit" variants say work is being aborted, the "Stay"
     * variants say it is only interrupted; onCreate picks the nl pair for non-subscribers and the
     * wl pair for subscribers.
     */
    final String nlNoInternetExit =
            "<html><p><strong>Du hast keine Internetverbindung.</strong></p><p>Die kostenlose Version " +
            "dieser App funktioniert nur mit einer stabilen Internetverbindung, da Werbeeinblendungen" +
            " nur mit einer Internetverbindung möglich sind. Du kannst übrigens mit einer Premiumlizenz" +
            " auch Offline arbeiten.</p><p>Die Bearbeitung wird jetzt abgebrochen. Du kannst weiterarbeiten, " +
            "sobald du wieder über eine stabile Internetverbeindung verfügst.</p><html>";

    final String nlNoInternetStay =
            "<html><p><strong>Du hast keine Internetverbindung.</strong></p><p>Die kostenlose Version " +
            "dieser App funktioniert nur mit einer stabilen Internetverbindung, da Werbeeinblendungen" +
            " nur mit einer Internetverbindung möglich sind. Du kannst übrigens mit einer Premiumlizenz" +
            " auch Offline arbeiten.</p><p>Die Bearbeitung wird jetzt unterbrochen. Du kannst weiterarbeiten, " +
            "sobald du wieder über eine stabile Internetverbeindung verfügst.</p></html>";

    final String wlNoInternetExit =
            "<html><p><strong>Du hast keine Internetverbindung.</strong></p><p>Da du eine Premiumlizenz besitzt" +
            ", solltest du in den Offlinemodus wechseln, " +
            " sobald du wieder über eine Internetverbindung verfügst und die Daten deines Buches herunterladen.Anschließend kannst du ohne eine Internetverbindung weiterarbeiten." +
            "</p><p>Die Bearbeitung muss jetzt leider abgebrochen werden, da keine Daten zur Verfügung stehen.</p></html>";

    final String wlNoInternetStay =
            "<html><p><strong>Du hast keine Internetverbindung.</strong></p><p>Da du eine Premiumlizenz besitzt" +
            ", solltest du in den Offlinemodus wechseln, " +
            " sobald du wieder über eine Internetverbindung verfügst und die Daten deines Buches herunterladen.Anschließend kannst du ohne eine Internetverbindung weiterarbeiten." +
            "</p><p>Die Bearbeitung muss jetzt leider unterbrochen werden, da keine Daten zur Verfügung stehen.</p></html>";

    /**
     * Shown when ErrorMsg contains "InternalError"; the next three constants are used for "NONE",
     * "AdBlocker" and, chosen by AppID, the INVALIDVC error type.
     */
    final String nlInternalErrorExit = "<html><p><strong>Ungültige Antwort vom Werbeserver</strong></p>"+
            "<p>Die kostenlose Version verlangt Werbeeinblendungen. Beim Versuch, Werbung zu laden, "+
            "hat der Server eine ungültige Antwort zurückgegeben. Das kann zweierlei Ursachen haben:</p>"+
            "<p><i>Das Betriebssystem auf deinem Handy funktioniert nicht richtig.</i></p>"+
            "<p><i>Du verwendest einen Adblocker.</i></p>"+
            "<p>Mit einer Premiumlizenz tritt dieses Problem nicht auf.</p>"+
            "<p>Die Bearbeitung wird jetzt abgebrochen. Du kannst weiterarbeiten, " +
            "sobald du das Problem behoben hast.</p></html>";

    final String nlCodeNoneExit = "<html><p>Die kostenlose Version verlangt Werbeeinblendungen. "+
            "<strong>Der Versuch, Werbung zu laden, ist mehrfach gescheitert</strong>. Das kann folgende Ursachen haben:</p><p>"+
            "<i>Das Betriebssystem auf deinem Handy funktioniert nicht richtig.</i></p>"+
            "<p><i>Du hast keine stabile Internetverbindung</i></p>"+
            "<p><i>Du verwendest einen Adblocker.</i></p>"+
            "<p>Mit einer Premiumlizenz tritt dieses Problem nicht auf.</p>"+
            "<p>Die Bearbeitung wird jetzt abgebrochen. Du kannst weiterarbeiten, " +
            "sobald du das Problem behoben hast.</p></html>";

    final String nlAdBlockerExit = "<html><p><strong>Du verwendest einen AdBlocker und hast keine Premiumlizenz</strong>.</p>"+
            "<p> Adblocker sind in meiner App nicht erwünscht. Die App wird beendet.</p> "+
            "<p><i>Wenn du deinen Adblocker nicht abschalten willst, kannst du den Vokabeltrainer erneut starten "+
            "und eine Premiumlizenz erwerben. Dann kannst du auch mit deinem Adblocker den Vokabeltrainer verwenden.</i></p></html>";

    final String invalidVCLateinExit = "<html><p><strong>Die App Version, die du verwendest, wird nicht mehr unterstützt.</strong>.</p>"+
            "<p>Aktualisiere deine App, indem du in den Play Store gehst und dort im Menü <i>Meine Apps und Spiele</i> aufrufst. "+
            "Suche den Latein Vokabeltrainer und wähle <i>Aktualisieren</i>.</p></html>";

    final String invalidVCEnglischExit = "<html><p><strong>Die App Version, die du verwendest, wird nicht mehr unterstützt.</strong>.</p>"+
            "<p>Aktualisiere deine App, indem du in den Play Store gehst und dort im Menü <i>Meine Apps und Spiele</i> aufrufst. "+
            "Suche den Englisch Vokabeltrainer und wähle <i>Aktualisieren</i>.</p></html>";

    /**
     * The two messages about the system control file being unavailable, used for the
     * "noMiscNoInternet" and "noMiscLoadFailed" error messages.
     */
    final String noMiscNoInternet = "<html><p>Sorry! Die Systemsteuerungsdatei konnte nicht geladen werden, da keine Internetverbindung vorhanden ist. "+
            "Versuche es bitte später noch einmal, sobald du über eine Internetverbindung verfügst.</p></html>";

    final String noMiscLoadFailed = "<html><p>Sorry! Die Systemsteuerungsdatei konnte nicht geladen werden. "+
            "Versuche es bitte später noch einmal.</p></html>";

    /**
     * Holds the most recent item added to the tracking cache by onCreate.
     */
    ErrTrackItem errTrackItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four extras are read before any branch below tests them with contains.
        CallEnvironment = getIntent().getStringExtra("CallEnvironment");
        Reaction = getIntent().getStringExtra("Reaction");
        ErrorMsg = getIntent().getStringExtra("ErrorMsg");
        SubMsg = getIntent().getStringExtra("SubMsg");
        setContentView(R.layout.activity_error);
        // Keeps the soft keyboard hidden, since the screen only shows text and one button.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        slToolbar = new SLToolbar(this);

        slToolbar.setTvFirstLineLeft("Sorry! Es gab einen Fehler.");
        String status = "";
        // The second toolbar line shows "offline" only in the app's offline mode and stays empty
        // otherwise.
        if (SLVokabelTrainer.offline) {
            status = "offline";
        }
        slToolbar.setTvSecLineStatus(status);

        tv_msg = (TextView)findViewById(R.id.tv_msg);
        bt_ok = (Button)findViewById(R.id.bt_ok);

        tv_msg.setMovementMethod(new ScrollingMovementMethod());
        tv_msg.setMovementMethod(new LinkMovementMethod());

        // The static error type set by SLErrorHandling is checked before the ErrorMsg extra; the
        // first matching branch sets the message and Reaction and queues a tracking item.
        if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.JDOM) {
            tv_msg.setText(Html.fromHtml("<html><p><strong>Die vom Server übertragenen Daten sind fehlerhaft. Versuche es noch " +
                    "einmal. Sollte der Fehler weiterhin " +
                    "auftreten, wende dich über die Kontaktmail an den Hersteller." +
                    "</strong></p></html>"));  //-JDOM
            // These error types ignore the intent's Reaction: JDOM, SERVERDATA_CORRUPT, SERVER and
            // HTTP always become "STAY", while PROGRAMM and INVALIDVC become "EXIT".
            Reaction = "STAY";
            // The label "JDOM" is stored in the item's call-environment slot, with
            // SLErrorHandling.errorText as the message and no sub-message.
            errTrackItem = new ErrTrackItem("JDOM", Reaction, SLErrorHandling.errorText, "");
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            // Flushing happens only when online; offline, the item stays queued until a later call
            // to emptyErrTrackCache.
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.SERVERDATA_CORRUPT) {
            tv_msg.setText(Html.fromHtml("<html><p><strong>Die vom Server übertragenen Daten sind fehlerhaft. Versuche es noch " +
                    "einmal. Sollte der Fehler weiterhin " +
                    "auftreten, wende dich über die Kontaktmail an den Hersteller." +
                    "</strong></p></html>"));  //-Serverdaten corrupt
            Reaction = "STAY";
            // Logged under the same "JDOM" label as the branch above, but this one also carries
            // SLErrorHandling.SubMsg.
            errTrackItem = new ErrTrackItem("JDOM", Reaction, SLErrorHandling.errorText, SLErrorHandling.SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.SERVER) {
            tv_msg.setText(Html.fromHtml("<html><p><strong>Serverfehler. Sollte der Fehler weiterhin " +
                    "auftreten, wende dich über die Kontaktmail an den Hersteller." +
                    "</strong></p></html>"));  //-Server
            Reaction = "STAY";
            errTrackItem = new ErrTrackItem("SERVER", Reaction, SLErrorHandling.errorText, "");
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.HTTP) {
            Reaction = "STAY";
            tv_msg.setText(Html.fromHtml("<html><p><strong>Internetprotokollfehler. Sollte der Fehler weiterhin " +
                    "auftreten, wende dich über die Kontaktmail an den Hersteller." +
                    "</strong></p></html>"));  //-HTTP
            errTrackItem = new ErrTrackItem("HTTP", Reaction, SLErrorHandling.errorText, "");
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.PROGRAMM) {
            // An unknown server status ends the session, so the OK button will go back to the main
            // book screen with the exit flag.
            Reaction = "EXIT";
            tv_msg.setText(Html.fromHtml("<html><p><strong>Unbekannten Status vom Server erhalten. " +
                    "Sollte der Fehler weiterhin auftreten, " +
                    "wende dich über die Kontaktmail an den Hersteller." +
                    "</strong></p></html>"));  //-Programmfehler
            errTrackItem = new ErrTrackItem("PROGRAMM", Reaction, SLErrorHandling.errorText, "");
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (SLErrorHandling.errorType == SLErrorHandling.ErrorType.INVALIDVC){
            // Chooses the update hint by app identity; if AppID matches neither constant, no
            // message text is set, but Reaction is still "EXIT" and an item is still queued.
            if (SLVokabelTrainer.AppID == SLVokabelTrainer.Latin_App) {
                tv_msg.setText(Html.fromHtml(invalidVCLateinExit));
            }
            else if (SLVokabelTrainer.AppID == SLVokabelTrainer.English_App) {
                tv_msg.setText(Html.fromHtml(invalidVCEnglischExit));
            }
            Reaction = "EXIT";
            errTrackItem = new ErrTrackItem ("INVALIDVC", Reaction, SLErrorHandling.errorText, "");
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("NoInternet")) {
            // Non-subscribers get the nl texts, subscribers the wl texts. If Reaction contains
            // neither "EXIT" nor "STAY", no message is set, but the item is still queued.
            if (!SLVokabelTrainer.isSubscriber) {
                if (Reaction.contains("EXIT")) {
                    tv_msg.setText(Html.fromHtml(nlNoInternetExit));
                }
                else if (Reaction.contains("STAY")){
                    tv_msg.setText(Html.fromHtml(nlNoInternetStay));
                }
            }
            else {
                if (Reaction.contains("EXIT")) {
                    tv_msg.setText(Html.fromHtml(wlNoInternetExit));
                }
                else if (Reaction.contains("STAY")){
                    tv_msg.setText(Html.fromHtml(wlNoInternetStay));
                }
            }
            // Unlike the error-type branches, the item here is built from the intent's own
            // CallEnvironment, Reaction, ErrorMsg and SubMsg.
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("AdBlocker")) {
            tv_msg.setText(Html.fromHtml(nlAdBlockerExit));
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("InternalError")) {
            tv_msg.setText(Html.fromHtml(nlInternalErrorExit));
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("noMiscNoInternet")) {
            tv_msg.setText(Html.fromHtml(noMiscNoInternet));
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("noMiscLoadFailed")) {
            tv_msg.setText(Html.fromHtml(noMiscLoadFailed));
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("NONE")) {
            tv_msg.setText(Html.fromHtml(nlCodeNoneExit));
            errTrackItem = new ErrTrackItem(CallEnvironment, Reaction, ErrorMsg, SubMsg);
            SLVokabelTrainer.errTrackCache.add(errTrackItem);
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }
        else if (ErrorMsg.contains("ProgramError")) {
            if (AppStatus.getInstance(this).isOnline()) {
                emptyErrTrackCache();
            }
        }

        // Runs for a tap and also for the back key, which calls performClick.
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Reaction.contains("EXIT")) {
                    // For an "EXIT" reaction, ActivityMainBook is brought to the front with
                    // activities above it cleared; the "EXIT" extra is set to true for that screen
                    // to read.
                    Intent intent = new Intent(ActivityError.this, ActivityMainBook.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                }
                // Resets the shared error state to OK, so the next call into this screen does not
                // pick up this error type again; this happens for both reactions.
                SLErrorHandling.errorText = "";
                SLErrorHandling.errorType = SLErrorHandling.ErrorType.OK;
                // The screen is closed after the main screen is started, so with "EXIT" the user
                // does not come back to this screen.
                finish();
            }
        });

        // Chooses the toolbar's second-line text from the caller name. Only the first matching
        // substring applies, and if none match, the line is left as SLToolbar set it.
        if (CallEnvironment.contains("ChapterActivity")) {
            slToolbar.setTvSecLineLeft("Keine Lektionsdaten");
        }
        else if (CallEnvironment.contains("TrainerActivity")) {
            slToolbar.setTvSecLineLeft("Keine Vokabeldaten");
        }
        else if    (CallEnvironment.contains("EndActivity") ||
                    CallEnvironment.contains("SubscriptionActivity") ||
                    CallEnvironment.contains("RestraintActivity")) {
            slToolbar.setTvSecLineLeft("Keine Daten");
        }
        else if (CallEnvironment.contains("AdLoadFailed")) {
            slToolbar.setTvSecLineLeft("Keine Werbedaten");
        }
        else if (CallEnvironment.contains("BookActivity")) {
            slToolbar.setTvSecLineLeft("Keine Buchdaten");
        }
        else if (CallEnvironment.contains("OfflineActivity")) {
            slToolbar.setTvSecLineLeft("Kein Internet für Download");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the OK button's listener, so the exit redirect and the
        // error-state reset cannot be bypassed.
        bt_ok.performClick();
    }

    /**
     * Starts a new background thread only when the cache holds at least one item, so the network
     * upload runs off the calling thread. Several calls may start several threads; the
     * synchronized insertErrTracking makes them run one after another.
     */
    public static void emptyErrTrackCache() {
        if (SLVokabelTrainer.errTrackCache.size() > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    insertErrTracking();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }

    /**
     * Sends cached items strictly from the front, one request each, and stops at the first
     * failure. For example, with three items where the second upload fails: the first is removed,
     * the loop breaks, and two items stay queued for the next flush.
     */
    public static synchronized void insertErrTracking() {
        // The count is taken once, so items added to the cache while this loop runs are not sent
        // in this pass; they wait for a later flush.
        int size = SLVokabelTrainer.errTrackCache.size();
        while (size > 0) {
            // Always reads index 0, because each confirmed item is removed from the front before
            // the next pass.
            ErrTrackItem errTrackItem = SLVokabelTrainer.errTrackCache.get(0);
            List<NameValuePair> params =
                    new ArrayList<>();
            // Every field of the item is sent as a name-value pair, including empty ones.
            params.add(new BasicNameValuePair("AppID", errTrackItem.ErrAppID));
            params.add(new BasicNameValuePair("AppLevel", errTrackItem.AppLevel));
            params.add(new BasicNameValuePair("IMEI", errTrackItem.IMEI));
            params.add(new BasicNameValuePair("IMSI", errTrackItem.IMSI));
            params.add(new BasicNameValuePair("CallEnvironment", errTrackItem.CallEnvironment));
            params.add(new BasicNameValuePair("Reaction", errTrackItem.Reaction));
            params.add(new BasicNameValuePair("ErrorMsg", errTrackItem.ErrorMsg));
            params.add(new BasicNameValuePair("SubMsg", errTrackItem.SubMsg));
            params.add(new BasicNameValuePair("SourceID", errTrackItem.SourceID));
            params.add(new BasicNameValuePair("SourceTxt", errTrackItem.SourceTxt));
            params.add(new BasicNameValuePair("ChapterID", errTrackItem.ChapterID));
            params.add(new BasicNameValuePair("ChapterTxt", errTrackItem.ChapterTxt));
            params.add(new BasicNameValuePair("VocID", errTrackItem.VocID));
            params.add(new BasicNameValuePair("VocTxt", errTrackItem.VocTxt));
            params.add(new BasicNameValuePair("TransTxt", errTrackItem.TransTxt));
            params.add(new BasicNameValuePair("AttrTypeID", errTrackItem.AttrTypeID));
            params.add(new BasicNameValuePair("AttrValueLong", errTrackItem.AttrValueLong));
            params.add(new BasicNameValuePair("AttrValueString", errTrackItem.AttrValueString));
            params.add(new BasicNameValuePair("Timestamp", errTrackItem.Timestamp));
            // Each item gets its own request to the "inserrtrack.php" script; the result of run
            // decides whether to continue.
            BaseNetworking baseNetworking = new BaseNetworking(params, "inserrtrack.php");
            // A failed request leaves the item at the front of the cache, so it is retried first
            // on the next flush.
            if (!baseNetworking.run(null, true)) {
                break;
            }
            // The reply only has to contain "OK" somewhere. Any other reply also stops the loop
            // without removing the item.
            if (!baseNetworking.getResult().contains("OK")) {
                break;
            }
            else {
                // gesendeten Eintrag vorne löschen
                SLVokabelTrainer.errTrackCache.remove(0);
            }
            // Counts down the snapshot, so the loop makes at most as many passes as there were
            // items when it started.
            size--;
        }
    }

}
