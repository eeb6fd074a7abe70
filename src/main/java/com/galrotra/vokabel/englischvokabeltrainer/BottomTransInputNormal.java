/*
 * Fragment where the learner types the translations of the current VocItem, possibly several in a
 * row. The text watcher checks each edit with TestTransCorrect, passing whether
 * SLPreferences.LangDir is "Reverse". After an accepted entry, if transRemaining is still true, it
 * updates the counter, clears the field and asks the host for TRANSINPUT; otherwise it asks for
 * RESOUTPUT. The next button checks the text with TestTransCorrectEx. The host must implement
 * BottomTransInputListener, and setCurrVoc must be called before the view is created.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class BottomTransInputNormal extends Fragment implements View.OnClickListener {

    public interface BottomTransInputListener{
        void nextActionTransIn(ActivityTrainerTrans.CurrOp nextOperation, String IncorrectInput);
    }

    BottomTransInputListener activityCommander;

    private ImageButton ib_next;
    private EditText et_trans_input;
    private TextView tv_counter;
    VocItem CurrVoc;
    public boolean isInitialized = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityCommander = (BottomTransInputListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_bottom_trans_input, container, false);
        isInitialized = true;
        InitView(v);
        return v;
    }
    @Override
    public void onResume() {
        // On each resume the keyboard is forced open and the field is clicked, so typing can start
        // without a tap.
        et_trans_input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_trans_input, InputMethodManager.SHOW_FORCED);
        et_trans_input.callOnClick();
        super.onResume();
    }
    private void InitView(View v) {
        tv_counter = (TextView) v.findViewById(R.id.tv_counter);
        ib_next = (ImageButton) v.findViewById(R.id.ib_next);
        et_trans_input = (EditText) v.findViewById(R.id.et_trans_input);
        // Set here without the visible-password flag; onResume later replaces it with both flags.
        et_trans_input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ib_next.setOnClickListener(this);

        et_trans_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, including the clear done a few lines below after an
                // accepted entry.
                if (s.length() == 0) { return; }
                if(CurrVoc.TestTransCorrect(s.toString(), SLPreferences.LangDir.contentEquals("Reverse"))){
                    // If transRemaining is false after an accepted entry, every needed translation
                    // is in (for example one of one), so the host shows the result with no wrong
                    // input.
                    if (!CurrVoc.transRemaining()){
                        activityCommander.nextActionTransIn(ActivityTrainerTrans.CurrOp.RESOUTPUT,"");
                    } else {
                        tv_counter.setText(CurrVoc.getTransCountLabel());
                        // Clearing the field fires onTextChanged again with empty text, which the
                        // length check skips.
                        et_trans_input.setText("");
                        activityCommander.nextActionTransIn(ActivityTrainerTrans.CurrOp.TRANSINPUT,"");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        et_trans_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Whenever focus leaves the field it is requested back, so keystrokes always go to
                // this field.
                if(!hasFocus){
                    et_trans_input.requestFocus();
                }
            }
        });
        setTexts();
        et_trans_input.requestFocus();
    }
    public void setCurrVoc(VocItem currVoc){
        this.CurrVoc = currVoc;
    }
    /**
     * The counter is refreshed only when CurrVoc and the counter view both exist; the field is
     * cleared whenever the view exists.
     */
    public void setTexts(){
        if (isInitialized) {
            if(CurrVoc!= null && tv_counter != null) {
                tv_counter.setText(CurrVoc.getTransCountLabel());
            }
            et_trans_input.setText("");
        }
    }
    public void initTexts() { et_trans_input.setText(""); }
    public void disableButtons(){
        ib_next.setEnabled(false);
    }
    public void enableButtons(){
        ib_next.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Checks the text typed so far. A rejected answer lets CurrVoc adjust its actions through
        // UpdateTransActionAfterCancel before the result is shown.
        boolean retCode = CurrVoc.TestTransCorrectEx(et_trans_input.getText().toString());
        if (!retCode){
            CurrVoc.UpdateTransActionAfterCancel();
        }
        // The condition reduces to not (retCode and transRemaining). Wrong text gives RESOUTPUT
        // with that text; accepted text with nothing left also gives RESOUTPUT; accepted text with
        // more translations left gives TRANSINPUT.
        if ((!(retCode && CurrVoc.transRemaining())) || !retCode)
            activityCommander.nextActionTransIn(ActivityTrainerTrans.CurrOp.RESOUTPUT, et_trans_input.getText().toString());
        else {
            activityCommander.nextActionTransIn(ActivityTrainerTrans.CurrOp.TRANSINPUT,"");
        }
    }

}
