/*
 * List adapter that shows a description and a result string per row, both rendered from HTML, with
 * the row count taken from the result list. Unlike ResultRowAdapter, it attaches no touch
 * listener.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultTransRowAdapter extends BaseAdapter {
    ArrayList<String> resultArray;
    ArrayList<String> descrArray;
    int nofRows;

    Context context;
    /**
     * Static, so each newly constructed adapter replaces the inflater used by all instances with
     * one from its own context.
     */
    private static LayoutInflater inflater=null;

    public ResultTransRowAdapter(Context context, ArrayList<String> descrArray, ArrayList<String> resultArray, int nofRows) {
        super();
        this.descrArray = descrArray;
        this.context = context;
        this.resultArray = resultArray;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // descrArray needs at least this many entries, or getView throws
        // IndexOutOfBoundsException.
        return resultArray.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        TextView tv_descr;
        TextView tv_result;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        // Inflates a new row on every call, ignoring convertView.
        rowView = inflater.inflate(R.layout.row_result, null);
        holder.tv_descr =(TextView)rowView.findViewById(R.id.tv_descr);
        holder.tv_result =(TextView)rowView.findViewById(R.id.tv_result);
        holder.tv_descr.setText(Html.fromHtml(descrArray.get(position)));
        holder.tv_result.setText(Html.fromHtml(resultArray.get(position)));
        return rowView;
    }

}
