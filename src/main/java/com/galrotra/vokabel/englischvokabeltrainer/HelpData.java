/*
 * Loads help entries, each an activity key with a title and HTML content, from an offline string
 * or gethelpdom.php into static fields. getDom calls run, parses the XML and fills the static
 * array, and the static lookups then serve callers without an instance. Until a load succeeds the
 * count is 0, so the lookups return their fallback texts.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Verwaltet Hilfetext-Daten
 */
public class HelpData
{
    private String result;
    /**
     * Static, so one successful getDom fills the table for the whole process and a later load
     * replaces it.
     */
    public static HelpItem[] HelpArray;
    public static int nofHelpItems;

    private Document document;

    public boolean run(SLErrorHandling error)
    {
        if(SLVokabelTrainer.offline)
        {
            if (SLVokabelTrainer.helpString.isEmpty())
            {
                // An empty offline string leaves an HTML message in the shared errorText before
                // failing.
                SLErrorHandling.errorText = "<html><p>Tabelle Help wurde für den Offlinemodus nicht gefüllt.</p></html>";
                return false;
            }
            result = SLVokabelTrainer.helpString;
        }
        else
        {
            List<NameValuePair> nameValueList;
            BaseNetworking baseNet;

            nameValueList = new ArrayList<NameValuePair>();
            nameValueList.add(new BasicNameValuePair("VC", String.valueOf(42)));
            nameValueList.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            nameValueList.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));

            baseNet = new BaseNetworking(nameValueList, "gethelpdom.php");
            if (!baseNet.run(error,false)) return false;
            result = baseNet.getResult();
        }

        if(result == null) return false;

        if(result.isEmpty()) return false;
        else return true;
    }

    public boolean getDom(SLErrorHandling error)
    {
        Element elHelpItem;
        int i = 0;

        if(!run(error)) return false;

        // 2) Dom Parsen
        try
        {
            // Parse and IO errors are recorded through SetJDomError with a HelpDOM prefix and end
            // the load.
            document = createBuilder().build(new ByteArrayInputStream(result.getBytes("UTF-8")));
        }
        catch (JDOMException e)
        {
            SLErrorHandling.SetJDomError("HelpDOM " + e.getMessage());
            return false;
        }
        catch (IOException e)
        {
            SLErrorHandling.SetJDomError("IO HelpDOM " + e.getMessage());
            return false;
        }

        if (error.CheckStatusforError(document, result)) return false;

        if(document == null) return false;


        // Here the entries sit directly under the root. The nofEntries count sizes the array and
        // is removed before reading.
        nofHelpItems = Integer.parseInt(document.getRootElement().getChildText("nofEntries"));
        document.getRootElement().removeChild("nofEntries");


        HelpArray = new HelpItem[nofHelpItems];
        // Each pass reads the first remaining HelpItem and removes it, so entries keep document
        // order; the count must match the number of HelpItem children.
        for(i = 0; i < nofHelpItems; i++)
        {
            elHelpItem = document.getRootElement().getChild("HelpItem");
            HelpArray[i] = new HelpItem(elHelpItem);
            document.getRootElement().removeChild("HelpItem");
        }

        return true;
    }


    /**
     * Every external entity or DTD lookup resolves to empty input, so parsing reads only the given
     * string.
     */
    private static SAXBuilder createBuilder()
    {
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(new EntityResolver()
        {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    // Liefert den Hilfetext zur ersten passenden Aktivität.
    public static String getHelpText(String strActivity)
    {
        int i;

        for(i=0;i<nofHelpItems;i++)
        {
            // Matches by substring: the first entry whose activity occurs in the given name wins.
            // For example, the key "Chapter" matches "ChapterListActivity", so table order decides
            // between overlapping keys.
            if(strActivity.contains(HelpArray[i].activity))
                return HelpArray[i].content;
        }

        return "<html><p>Sorry! Keine Hilfe verfügbar.</p></html>";
    }

    public static String HelpTitle(String activity)
    {
        int i;

        for(i=0;i<nofHelpItems;i++)
        {
            // A title needs an exact match of the activity text; with no match the empty string is
            // returned.
            if(HelpArray[i].activity.contentEquals(activity)) return HelpArray[i].title;
        }
        return "";
    }

    /**
     * Builds a prefilled support mail body with the current activity, source text and chapter ID,
     * framed by rows of asterisks so the user writes outside them.
     */
    public static String emailMessageText(String aContentActivity)
    {
        String emailBody;

        emailBody = "****************************\nAutomatisch generierte Angaben. \nBitte nicht löschen!!!\nGib Deine Nachricht vor\noder nach den Sternen ein!\nAktuelle Aktivität: "
                + aContentActivity + "\n";
        emailBody += "Buch: " + SLPreferences.sharedSourceText + "\n";
        emailBody += "interne Lektion: "+ SLPreferences.sharedCID + "\n";
        emailBody += "****************************\n";

        return emailBody;
    }
}
