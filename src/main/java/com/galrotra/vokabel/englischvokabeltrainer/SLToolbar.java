/*
 * Installs a custom toolbar as the activity's support action bar and gives the status bar an
 * opaque color. The two-argument constructor takes a toolbar id and a layout id and binds no text
 * views, so the setters do nothing after it. The one-argument constructor uses R.id.sl_toolbar and
 * R.layout.sl_toolbar, binds six text views and blanks them. The setters then fill those views
 * with HTML-formatted text.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SLToolbar {

    /**
     * Set only by the one-argument constructor; otherwise they stay null, which the setters check
     * for.
     */
    TextView tvFirstLineLeft,
            tvFirstLineRestraint,
            tvFirstLineStatus,
            tvSecLineLeft,
            tvSecLineRestraint,
            tvSecLineStatus;


    // Use an already existing resource layout as your toolbar

    SLToolbar(AppCompatActivity mainActivity, int toolBarId, int layoutId) {

        // A layoutId of 0 selects the default R.layout.sl_toolbar; apart from that, both branches
        // are identical.
        if (layoutId != 0) {

            mainActivity.setSupportActionBar((Toolbar) mainActivity.findViewById(toolBarId));
            mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            mainActivity.getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.bg_toolbar));

            View viewActionBar = LayoutInflater.from(mainActivity).inflate(layoutId, null);

            mainActivity.getSupportActionBar().setCustomView(viewActionBar);
            mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        } else {

            mainActivity.setSupportActionBar((Toolbar) mainActivity.findViewById(toolBarId));
            mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            mainActivity.getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.bg_toolbar));

            View viewActionBar = LayoutInflater.from(mainActivity).inflate(R.layout.sl_toolbar, null);

            mainActivity.getSupportActionBar().setCustomView(viewActionBar);
            mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        }

        // Let the window draw an opaque status bar background
        Window window = mainActivity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds drawn, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.endcolor_actionbar));
        }
    }

    SLToolbar(AppCompatActivity mainActivity) {

        View viewActionBar = null;

        mainActivity.setSupportActionBar((Toolbar) mainActivity.findViewById(R.id.sl_toolbar));
        mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        mainActivity.getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.bg_toolbar));

        viewActionBar = LayoutInflater.from(mainActivity).inflate(R.layout.sl_toolbar, null);

        mainActivity.getSupportActionBar().setCustomView(viewActionBar);
        mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The first-line views and tvSecLineLeft are looked up in the inflated custom view.
        tvFirstLineLeft = viewActionBar.findViewById(R.id.tvFirstLineLeft);
        tvFirstLineRestraint = viewActionBar.findViewById(R.id.tvFirstLineRestraint);
        tvFirstLineStatus = viewActionBar.findViewById(R.id.tvFirstLineStatus);

        tvSecLineLeft = viewActionBar.findViewById(R.id.tvSecLineLeft);
        // These two are looked up in the activity's view hierarchy instead, and must be found
        // there, or the setText calls below throw NullPointerException.
        tvSecLineRestraint = mainActivity.findViewById(R.id.tvSecLineRestraint);
        tvSecLineStatus = mainActivity.findViewById(R.id.tvSecLineStatus);

        tvFirstLineLeft.setText("");
        tvFirstLineRestraint.setText("");
        tvFirstLineStatus.setText("");

        tvSecLineLeft.setText("");
        tvSecLineRestraint.setText("");
        tvSecLineStatus.setText("");

        // Let the window draw an opaque status bar background
        Window window = mainActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        try {
            // A SecurityException is swallowed so toolbar setup still finishes.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } catch (SecurityException se) {
            // do nothing
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.endcolor_actionbar));
        }
    }

    // we do not interrupt this here even if tvFirstLineLeft is not set
    public void setTvFirstLineLeft(String newFirstLineLeft) {

        // Html.fromHtml interprets markup, so literal '<' or '&' in the text must be escaped by
        // the caller.
        if (tvFirstLineLeft != null) {
            tvFirstLineLeft.setText(Html.fromHtml(newFirstLineLeft));
        }
    }

    public void setTvFirstLineRestraint(String newFirstLineRestraint) {

        if (tvFirstLineRestraint != null) {
            tvFirstLineRestraint.setText(Html.fromHtml(newFirstLineRestraint));
        }
    }

    public void setTvFirstLineStatus(String newFirstLineStatus) {

        if (tvFirstLineStatus != null) {
            tvFirstLineStatus.setText(Html.fromHtml(newFirstLineStatus));
        }
    }

    public void setTvSecLineLeft(String newSecLineLeft) {

        if (tvSecLineLeft != null) {
            tvSecLineLeft.setText(Html.fromHtml(newSecLineLeft));
        }
    }

    public void setTvSecLineRestraint(String newSecLineRestraint) {

        if (tvSecLineRestraint != null) {
            tvSecLineRestraint.setText(Html.fromHtml(newSecLineRestraint));
        }
    }

    public void setTvSecLineStatus(String newSecLineStatus) {

        if (tvSecLineStatus != null) {
            tvSecLineStatus.setText(Html.fromHtml(newSecLineStatus));
        }
    }
}
