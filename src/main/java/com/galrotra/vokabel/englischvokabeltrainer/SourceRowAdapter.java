/*
 * Shows an array of CSourceItem in a list, each row displaying the item's Text in the rowText view
 * of R.layout.row_custom.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class SourceRowAdapter extends ArrayAdapter<CSourceItem> {

    public SourceRowAdapter(Context context, CSourceItem[] customCplistItem)
    {
        super(context, R.layout.row_custom, customCplistItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater sourceInflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call; convertView is not reused.
        View sourceCplistView = sourceInflater.inflate(R.layout.row_custom, parent, false);

        CSourceItem mSourceItem = getItem(position);
        TextView sourceText = sourceCplistView.findViewById(R.id.rowText);
        sourceText.setText(mSourceItem.Text);

        return sourceCplistView;
    }
}
