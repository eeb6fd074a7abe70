/*
 * Array adapter that shows each string of the given array as HTML-rendered text in its own row
 * view.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class RestraintRowAdapter extends ArrayAdapter<String> {

    public RestraintRowAdapter(Context context, String[] values) {
        super(context, R.layout.row_restraint, values);
    }


    /**
     * Inflates a fresh row on every call without reusing convertView. It then renders the string
     * at position i, with its HTML markup, into rowText.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.row_custom, parent, false);
        String singleItem = getItem(i);
        TextView myTextView;
        myTextView = (TextView) v.findViewById(R.id.rowText);
        myTextView.setText(Html.fromHtml(singleItem));


        return v;
    }




}
