/*
 * Array adapter that shows each string in its own row_attr row, in the rowText view.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class AttrRowAdapter extends ArrayAdapter<String> {

    public AttrRowAdapter(Context context, String[] values) {
        super(context, R.layout.row_attr, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // inflate row
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call; convertView is not used.
        View rowView = inflater.inflate(R.layout.row_attr, parent, false);

        String Text = getItem(position);

        // reference view
        TextView tv_row = (TextView)rowView.findViewById(R.id.rowText);

        // populate
        tv_row.setText(Text);

        return rowView;
    }
}
