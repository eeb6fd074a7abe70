/*
 * Builds styled text in which each item is its own bulleted paragraph, for display in a TextView.
 * The two resource helpers load strings from an array resource or from a list of string IDs and
 * pass them to makeBulletList. gapWidth is the BulletSpan gap in pixels between the bullet and the
 * text.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

public class BulletTextUtil
{
    public static CharSequence makeBulletListFromStringArrayResource( int gapWidth, Context context, @ArrayRes int arrayResourceId )
    {
        return makeBulletList( gapWidth, context.getResources().getStringArray( arrayResourceId ) );
    }

    public static CharSequence makeBulletListFromStringResources( int gapWidth, Context context, @StringRes int... stringResources )
    {
        int size = stringResources.length;
        CharSequence[] items = new CharSequence[ size ];

        for ( int i = 0; i < size; i++ )
        {
            items[ i ] = context.getString( stringResources[ i ] );
        }

        return makeBulletList( gapWidth, items );
    }

    public static CharSequence makeBulletList( int gapWidth, CharSequence... items )
    {
        SpannableStringBuilder text = new SpannableStringBuilder();

        for ( int i = 0; i < items.length; i++ )
        {
            // Every item but the last ends with a newline so it forms its own paragraph. For
            // example, items a and b give "a" plus a newline spanned over 0 to 2, then "b" spanned
            // over 2 to 3.
            String          newline     = i < items.length - 1 ? "\n" : "";
            CharSequence    currItem    = items[ i ] + newline;
            Spannable       spannable   = new SpannableString( currItem );

            // The span covers the item together with its newline. An empty items array returns an
            // empty builder.
            spannable.setSpan( new BulletSpan( gapWidth ),
                               0,
                               spannable.length(),
                               Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

            text.append( spannable );
        }

        return text;
    }


}
