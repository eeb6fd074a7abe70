/*
 * Loads the misc table into static fields of SLVokabelTrainer, from the offline cache or by
 * posting to the server, then parses it as XML. The root must hold a numeric nofEntries child
 * followed by that many MiscItem children. Each MiscItem becomes a MiscValueItem, and setGlobals
 * runs once the array is filled. Failures are recorded in the given SLErrorHandling and reported
 * by a false return. result and document keep the last response and its parsed form.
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

public class AllGetDoms {

    String result = "";
    Document document = null;
    List<NameValuePair> pairs;
    BaseNetworking bnet;

    public boolean getMiscData(SLErrorHandling errorHandling) {

        if (errorHandling == null) return false;
        
        // -------------------------------------------------------------------------------------
        // -----------------------------------  Misc Data --------------------------------------
        // -------------------------------------------------------------------------------------

        if (SLVokabelTrainer.offline) {

            // Misc Daten aus dem Offlinespeicher
            if (SLVokabelTrainer.miscString.isEmpty()) {
                // Offline with no cached misc data, the error text is set directly and no server
                // call is made.
                errorHandling.errorText = "<html><p>Tabelle Misc wurde für den Offlinemodus nicht gefüllt.</p></html>";
                return false;
            }
            result = SLVokabelTrainer.miscString;

        } else {

            pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("VC", String.valueOf(42)));
            pairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));

            bnet = new BaseNetworking(pairs, "getmiscdom.php");
            if (!bnet.run(errorHandling, false)) return false;
            result = bnet.getResult();
        }

        if (result == null) return false;
        if (result.isEmpty()) return false;

        // Interpret response and initialize the Misc DOM
        SAXBuilder builder = new SAXBuilder();
        // External entities in the response are resolved through noExternalEntities, unlike a
        // builder without a resolver.
        builder.setEntityResolver(noExternalEntities());

        try {
            document = builder.build(new ByteArrayInputStream(result.getBytes("UTF-8")));
        } catch (JDOMException jde) {
            errorHandling.SetJDomError("MiscDOM " + jde.getMessage()+result);
            return false;
        } catch (IOException ioe) {
            errorHandling.SetJDomError("IO MiscDOM " + ioe.getMessage()+result);
            return false;
        }


        // Fehlerstatus in der Antwort prüfen
        if (errorHandling.CheckStatusforError(document, result)) return false;

        if (document == null) return false;


        Element rootNode;
        try {
            // Reading the root element can throw IllegalStateException; that is reported as
            // corrupt server data.
            rootNode = document.getRootElement();
        } catch (IllegalStateException ise) {
            errorHandling.SetServerDataCorrupt("getMiscData", ise.getMessage()+result, "noRootElement");
            return false;
        }

        // sind die Daten ok ?
        if (rootNode.getChildText("nofEntries") == null) {
            errorHandling.SetServerDataCorrupt("getMiscData", result, "No nofEntries");
            return false;
        }

        // Anzahl MiscItems Einträge
        try {
            // The count sizes MiscArray. For example, nofEntries "3" creates three slots, and a
            // non-numeric value is reported as corrupt data.
            SLVokabelTrainer.nofMiscValues = Integer.parseInt(document.getRootElement().getChildText("nofEntries"));
        } catch (NumberFormatException nfe) {
            errorHandling.SetServerDataCorrupt("getMiscData", result, "nofEntries not Number");
            return false;
        }

        // nofEntries Element entfernen
        document.getRootElement().removeChild("nofEntries");

        SLVokabelTrainer.MiscArray = new MiscValueItem[SLVokabelTrainer.nofMiscValues];

        // Each pass reads the first remaining MiscItem and then removes it, so the next pass gets
        // the following one. With three items, pass 1 reads the first, pass 2 the former second,
        // and pass 3 the former third.
        for (int i = 0; i < SLVokabelTrainer.nofMiscValues; i++) {
            SLVokabelTrainer.MiscArray[i] = new MiscValueItem(document.getRootElement().getChild("MiscItem"));

            // gelesenes MiscItem entfernen, damit das nächste gelesen wird
            document.getRootElement().removeChild("MiscItem");
        }

        // setGlobals runs only after MiscArray has been filled completely.
        SLVokabelTrainer.setGlobals();

        // -------------------------------------------------------------------------------------
        // -----------------------------------  Misc Data Ende ---------------------------------
        // -------------------------------------------------------------------------------------

        return true;
    }

    /**
     * Returns empty input for every entity, so entity references in the XML resolve to empty text
     * instead of being loaded from their location.
     */
    private static EntityResolver noExternalEntities() {
        return new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        };
    }
}
