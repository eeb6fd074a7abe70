/*
 * Shows each ChapterItem of the given array as one list row by inflating the row_custom layout and
 * putting the item's Text into its rowText view.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Der ChapterRowAdapter füllt das Layout row_custom
 * mit dem Text der hier verwalteten ChapterItem-Objekte.
 */
class ChapterRowAdapter extends ArrayAdapter<ChapterItem>
{

	public ChapterRowAdapter(Context context, ChapterItem[] valArray){
		super(context, R.layout.row_custom, valArray);
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = LayoutInflater.from(getContext());
		// attachToRoot is false because the list attaches the returned row itself.
		View customView = mInflater.inflate(R.layout.row_custom, parent, false);
		ChapterItem oneItem = getItem(position);
		TextView TVOne = (TextView) customView.findViewById(R.id.rowText);
		TVOne.setText(oneItem.Text);

		return customView;
	}
	

}
