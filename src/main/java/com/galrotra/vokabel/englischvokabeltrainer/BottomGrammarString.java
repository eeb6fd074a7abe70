/*
 * Fragment where the learner types the value of the tested grammar attribute of a VocItem. Every
 * edit is checked with CurrVoc.TestAttrStringCorrect. The first accepted text sets the tested
 * entry's showAction to DISPLAY and calls processGrammarInput on the host. The next button instead
 * stores the typed text as a wrong answer with DISPLAYFALSE and calls the same method. The host
 * must implement BottomStringInputListener, and setCurrVoc must be called before typing starts
 * because the watcher reads CurrVoc.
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

public class BottomGrammarString extends Fragment implements View.OnClickListener {

    public interface BottomStringInputListener {
        void processGrammarInput();
    }

    BottomStringInputListener activityCommander;

    private ImageButton ib_next;
    private EditText et_input;
    VocItem CurrVoc;
    CustData custData;

    /**
     * Becomes true in onCreateView, so setTexts does not touch et_input before the view exists.
     */
    public boolean isInitialized = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityCommander = (BottomStringInputListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_bottom_grammar_string, container, false);
        isInitialized = true;
        InitView(v);
        return v;
    }

    private void InitView(View v) {
        ib_next = (ImageButton) v.findViewById(R.id.ib_next);
        et_input = (EditText) v.findViewById(R.id.et_input);
        // The visible-password variation together with no suggestions stops the keyboard from
        // proposing or correcting words, so only what the learner spells is checked.
        et_input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        ib_next.setOnClickListener(this);
        setTexts();

        et_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field, as setTexts does, also fires this callback; empty text is
                // skipped so it is never tested.
                if (s.length() == 0) {
                    return;
                }
                // Only accepted text reaches the host; wrong or partial text waits for more typing
                // or for the next button.
                if (CurrVoc.TestAttrStringCorrect(s.toString())) {
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).showAction = VocItem.cAttrAction.DISPLAY;
                    activityCommander.processGrammarInput();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_input.requestFocus();
    }

    public void setCurrVoc(VocItem currVoc) {
        this.CurrVoc = currVoc;
    }

    public void setCustData(CustData custData) {
        this.custData = custData;
    }

    /**
     * Safe to call before the view exists; initTexts does the same without the guard and needs
     * et_input already set.
     */
    public void setTexts() {
        if (isInitialized) {
            et_input.setText("");
        }
    }

    public void initTexts() {
        et_input.setText("");
    }

    public void disableButtons() {
        ib_next.setEnabled(false);
    }

    public void enableButtons() {
        ib_next.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the input type is set again, the keyboard is requested for the field,
        // and the field is cleared, so a returning fragment starts empty and ready.
        et_input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_input, InputMethodManager.SHOW_IMPLICIT);
        setTexts();
    }

    @Override
    public void onClick(View v) {
        // Pressing next takes whatever is typed as the wrong answer and stores it in
        // incorrectInputString for display.
        CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).showAction = VocItem.cAttrAction.DISPLAYFALSE;
        CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).incorrectInputString = et_input.getText().toString();
        activityCommander.processGrammarInput();
    }

}
