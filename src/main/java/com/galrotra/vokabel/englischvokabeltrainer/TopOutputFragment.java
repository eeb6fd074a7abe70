/*
 * Shows a vocabulary entry and its translation in two text views of its own layout, rendering both
 * as HTML. SetTexts replaces both lines at once, while updateTransTracking changes only the
 * translation line and leaves the vocabulary line as it is. Both methods rely on the views found
 * in onCreateView.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/******************************************************************************
 * definition of the Fragment showing vocabulary and translation
 ******************************************************************************/
public class TopOutputFragment extends Fragment {
    private TextView tv_voc, tv_trans;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View myFragmentView = inflater.inflate(R.layout.frag_top_output, container, false);
        InitView(myFragmentView);
        return  myFragmentView;
    }
    // Init
    private void InitView(View myFragmentView){
        tv_voc = (TextView) myFragmentView.findViewById(R.id.tv_voc);
        tv_trans = (TextView) myFragmentView.findViewById(R.id.tv_trans);
    }
    public void SetTexts(String VocTextIn, String TransTextIn){
        tv_voc.setText(Html.fromHtml(VocTextIn));
        tv_trans.setText(Html.fromHtml(TransTextIn));
    }
    /**
     * Leaves tv_voc untouched, so only the translation view is rewritten from the given HTML
     * string.
     */
    public void updateTransTracking(String TransTextIn){
        tv_trans.setText(Html.fromHtml(TransTextIn));
    }
}
