/*
 * Fragment that lists the allowed values for the grammar attribute being tested on a VocItem and
 * records which one the learner picks. The owner must call setCurrVoc and setCustData before the
 * view is created, because onCreateView calls InitView, which calls setList, which reads both. A
 * list tap or the next button writes bCorrect, showAction and, on a wrong tap, incorrectInputLong
 * into the tested entry (CurrVoc.VocAttrList at index VocAttrTestPos). It then calls
 * processGrammarInput on the host activity, which must implement BottomGrammarLongListener.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class BottomGrammarLong extends Fragment implements View.OnClickListener {

    public interface BottomGrammarLongListener{
        void processGrammarInput();
    }
    /**
     * Host activity, set in onAttach; every answer, whether a tap or the next button, is passed to
     * it through processGrammarInput.
     */
    BottomGrammarLongListener activityCommander;

    private ImageButton ib_next;
    ListView lv_items;
    public String[] list;
    public ListAdapter adapter;
    VocItem CurrVoc;
    CustData custData;
    public int nofAttrVals;
    ArrayList <CAttrValItem> attrValArray;
    ErrTrackItem errTrackItem = null;
    public boolean isInitialized = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time means a host without the interface fails at once with a
            // ClassCastException carrying the activity's description, not later on the first
            // answer.
            activityCommander = (BottomGrammarLongListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_bottom_grammar_long, container, false);
        isInitialized = true;
        InitView(v);
        // Asks the input method to hide the soft keyboard, since answers here are given by tapping
        // a row.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return v;
    }

    public void setList(Context context){
        // Loads the values for the attribute type of the tested entry; their order fixes the row
        // positions that onItemClick maps back to value items.
        attrValArray = custData.getAttrValList(CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID);
        nofAttrVals = attrValArray.size();
        // With no values there is nothing to answer. An ErrTrackItem is queued in
        // SLVokabelTrainer.errTrackCache, ActivityChapter is started with extras naming this
        // fragment, EXIT, ProgramError and EmptyAttrVals, and the current activity is finished.
        if(nofAttrVals ==0) {
            errTrackItem = new ErrTrackItem(
                    "BottomGrammarLong",
                    "EXIT",
                    "ProgramError",
                    "EmptyAttrVals",
                    CurrVoc.ID,
                    CurrVoc.Text,
                    "",
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).TypeID,
                    0,
                    ""
            );
            SLVokabelTrainer.errTrackCache.add(errTrackItem);

            Intent data = new Intent(getActivity(), ActivityChapter.class);
            data.putExtra("CallEnvironment", "BottomGrammarLong");
            data.putExtra("Reaction", "EXIT");
            data.putExtra("ErrorMsg", "ProgramError");
            data.putExtra("SubMsg", "EmptyAttrVals");
            startActivity(data);
            getActivity().finish();
        }
        // Row i shows the LText of attrValArray item i, so a tapped position indexes the same
        // value item.
        list = new String[nofAttrVals];
        for(int i=0; i<nofAttrVals;i++){
            list[i] = attrValArray.get(i).LText;
        }
        adapter = new AttrRowAdapter(context, list);
        lv_items.setAdapter(adapter);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Compares the tapped value's ID with ValueLong of the tested entry. A match sets
                // bCorrect with DISPLAY; any other row sets it false with DISPLAYFALSE and keeps
                // the tapped ID in incorrectInputLong so the wrong choice can be shown.
                if(attrValArray.get(position).ID.equals(CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).ValueLong)){
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).bCorrect = true;
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).showAction = VocItem.cAttrAction.DISPLAY;
                }else {
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).bCorrect = false;
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).showAction = VocItem.cAttrAction.DISPLAYFALSE;
                    CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).incorrectInputLong = attrValArray.get(position).ID;
                }
                activityCommander.processGrammarInput();
            }
        });

    }
    /**
     * The button and list must be looked up before setList runs, because setList sets the adapter
     * and click listener on lv_items.
     */
    private void InitView(View v) {
        ib_next = (ImageButton) v.findViewById(R.id.ib_next);
        lv_items = (ListView) v.findViewById(R.id.lv_grammar_long);
        ib_next.setOnClickListener(this);
        setList(getActivity());
    }

    public void setCurrVoc(VocItem currVoc){
        this.CurrVoc = currVoc;
    }

    public void setCustData(CustData custData){
        this.custData = custData;
    }

    /**
     * Only the next button is switched; list taps stay active in both states.
     */
    public void disableButtons(){
        ib_next.setEnabled(false);
    }
    public void enableButtons(){
        ib_next.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The next button counts as giving up: the tested entry is marked wrong with DISPLAYFALSE,
        // and no wrong value is stored.
        CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).bCorrect = false;
        CurrVoc.VocAttrList.get(CurrVoc.VocAttrTestPos).showAction = VocItem.cAttrAction.DISPLAYFALSE;
        activityCommander.processGrammarInput();
    }
}
