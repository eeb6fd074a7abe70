/*
 * Fragment that shows the result for the current VocItem in a grid and, on a finger lift anywhere
 * on it, tells the host to go on. CurrVoc.ConstructResultText fills two parallel string lists and
 * returns a type code, which ResultRowAdapter uses to build the cells. setCurrVoc and setCustData
 * must be called before the view is created, because InitView reads both.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

public class BottomResult extends Fragment {

    public interface bottomResultListener {
        void processResultOnTouch();
    }

    /**
     * Static, so NewVoc can reach the host without an instance; it holds the activity from the
     * most recent onAttach of any BottomResult.
     */
    static bottomResultListener activityCommander;

    GridView gv_result;

    VocItem CurrVoc;
    CustData CustData;

    public BottomResult() {
    }

    /**
     * Works only after some BottomResult has been attached; before that activityCommander is null
     * and the call throws NullPointerException.
     */
    public static void NewVoc() {
        activityCommander.processResultOnTouch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityCommander = (bottomResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_bottom_result, container, false);

        InitView(v);
        return v;
    }

    private void InitView(View v) {
        ArrayList<String> restxt = new ArrayList<String>();
        ArrayList<String> resloc = new ArrayList<String>();

        int voctype = CurrVoc.ConstructResultText(CustData, restxt, resloc);

        gv_result = (GridView) v.findViewById(R.id.gv_result);

        ResultRowAdapter adapter = new ResultRowAdapter(getActivity(), restxt, resloc, voctype);
        gv_result.setAdapter(adapter);
        gv_result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP calls the host, so one tap or swipe gives one call. Returning
                // true consumes every event, so the grid neither scrolls nor selects cells.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    activityCommander.processResultOnTouch();
                }
                return true;
            }
        });
        // Asks the parent views not to take the touch stream away from the grid.
        gv_result.requestDisallowInterceptTouchEvent(true);
    }

    public void setCurrVoc(VocItem currVoc) {
        this.CurrVoc = currVoc;
    }

    public void setCustData(CustData custData) {
        this.CustData = custData;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
