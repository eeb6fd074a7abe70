/*
 * Reads the screen name from the Intent extra "Activity", puts the matching help title into the
 * toolbar's first line and renders that screen's help text, given as HTML, in a TextView.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Shows the help title and text for the screen named in the extra "Activity"; Back closes it.
 */
public class ActivityHelp extends AppCompatActivity {

    SLToolbar slToolbar = null;
    TextView tv_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        String activity = getIntent().getStringExtra("Activity");

        slToolbar = new SLToolbar(this);
        slToolbar.setTvFirstLineLeft(HelpData.HelpTitle(activity));
        slToolbar.setTvSecLineLeft("Hilfe");

        tv_help = (TextView) findViewById(R.id.tv_help);
        // Lets the TextView scroll by itself, so long help texts need no ScrollView around it.
        tv_help.setMovementMethod(new ScrollingMovementMethod());
        tv_help.setText(Html.fromHtml(HelpData.getHelpText(activity)));
    }
}
