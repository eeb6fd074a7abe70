/*
 * List adapter that shows a description and a result string per row, both rendered from HTML, with
 * the row count taken from the result list. Each getView call also installs a touch listener on
 * the parent list, which loads the next vocabulary through BottomResult.NewVoc when a touch is
 * released.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultRowAdapter extends BaseAdapter {
    ArrayList<String> resultArray;
    ArrayList<String> descrArray;
    int nofRows;

    Context context;
    private LayoutInflater inflater=null;

    public ResultRowAdapter(Context context, ArrayList<String> descrArray, ArrayList<String> resultArray, int nofRows) {
        super();
        this.descrArray = descrArray;
        this.context = context;
        this.resultArray = resultArray;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // descrArray must have at least as many entries as resultArray, otherwise getView throws
        // IndexOutOfBoundsException for the extra rows.
        return resultArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the strings; the row data is read from the two lists
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder only groups the two text views within one getView call; it is not attached to the row
     * as a tag.
     */
    public class Holder
    {
        TextView tv_descr;
        TextView tv_result;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();

        // Beim Loslassen der Berührung wird die nächste Vokabel geladen
        parent.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        BottomResult.NewVoc();
                        break;
                }// end switch
                return (false);
            }

        });


        View rowView;
        // A new row is inflated each time; convertView is not reused.
        rowView = inflater.inflate(R.layout.row_result, null);
        holder.tv_descr =(TextView)rowView.findViewById(R.id.tv_descr);
        holder.tv_result =(TextView)rowView.findViewById(R.id.tv_result);

        holder.tv_descr.setText(Html.fromHtml(descrArray.get(position)));
        holder.tv_result.setText(Html.fromHtml(resultArray.get(position)));

        return rowView;
    }

}
