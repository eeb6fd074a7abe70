/*
 * Inflates a layout holding one text view and lets callers show HTML-formatted success text in it
 * or clear it. The view reference is only set in onCreateView, so SetTexts and InitTexts need the
 * view to exist first.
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
 * definition of the success text Fragment
 ******************************************************************************/
public class SuccessOutputFragment extends Fragment {
    TextView tv_success;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Passing false keeps the inflater from attaching the view, because the fragment framework
        // adds the returned view to the container itself.
        View myFragmentView = inflater.inflate(R.layout.frag_success_text, container, false);
        InitView(myFragmentView);
        return  myFragmentView;
    }
    private void InitView(View myFragmentView){
        tv_success = (TextView) myFragmentView.findViewById(R.id.successText);
    }
    public void SetTexts(String SuccessStringIn){
        tv_success.setText(Html.fromHtml(SuccessStringIn));
    }
    public void InitTexts(){
        tv_success.setText("");
    }
}
