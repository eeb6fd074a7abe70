/*
 * Loads the word-type and attribute tables that vocabulary code looks up. run gets the raw XML,
 * either from a preloaded offline string or from getcustdom.php, and getDom calls run, parses the
 * result and fills five arrays. Callers invoke getDom and check its result before any lookup. Each
 * list is removed from the parsed document as it is read, and the lookups then scan the arrays
 * linearly.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Enthält Daten zu Wortarten und Attributen sowie Beziehungen
 */
public class CustData
{
    /**
     * Raw XML text set by run and parsed by getDom; null until run has set it.
     */
    private String result;
    private Document document;

    // Daten für RefTypeElementList:
    public CWAItem[] WAArray;
    /**
     * Each nof counter is the count read from its list's nofEntries and the length of the array
     * before it. Lookups loop only up to it, so before getDom it is 0 and every lookup returns its
     * not-found value.
     */
    public int nofWA;
    public CWASubItem[] WASubArray;
    public int nofWASub;
    public CRefTypeItem[] RefTypeArray;
    public int nofRefType;
    public CAttrTypeItem[] AttrTypeArray;
    public int nofAttrType;
    public CAttrValItem[] AttrValArray;
    public int nofAttrVal;

    /**
     * Only fetches text and returns true when it is non-null and non-empty; no parsing happens
     * here.
     */
    public boolean run(SLErrorHandling errorFE)
    {
        if(SLVokabelTrainer.offline)
        {
            if (SLVokabelTrainer.custString.isEmpty())
            {
                return false;
            }
            result = SLVokabelTrainer.custString;
        }
        else
        {
            ArrayList<NameValuePair> nameValueList;
            BaseNetworking baseNet;

            nameValueList = new ArrayList<NameValuePair>();
            nameValueList.add(new BasicNameValuePair("VC", String.valueOf(42)));
            nameValueList.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            nameValueList.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));

            // The source-language code is 3 for English_App and 1 for every other app ID.
            if(SLVokabelTrainer.AppID == SLVokabelTrainer.English_App)
                nameValueList.add(new BasicNameValuePair("SLang", "3"));
            else
                nameValueList.add(new BasicNameValuePair("SLang", "1"));	// Muttersprache (in DB gespeichert als 1)

            nameValueList.add(new BasicNameValuePair("TLang", "2"));	// englisch

            baseNet = new BaseNetworking(nameValueList, "getcustdom.php");
            if (!baseNet.run(errorFE,false))
            {
                return false;
            }
            result = baseNet.getResult();
        }

        if(result == null) return false;

        if (result.isEmpty()) return false;
        else return true;
    }

    public boolean getDom(SLErrorHandling errorFE)
    {
        // Without an error handler no load is attempted, because the status check below calls a
        // method on it.
        if ( errorFE == null ) return false;

        if (!run(errorFE)) return false;

        // 2) Dom Parsen
        try
        {
            // The text is encoded as UTF-8 bytes before parsing. Parse and IO errors are recorded
            // through SetJDomError with a CustDOM prefix and end the load with false.
            document = createBuilder().build(new ByteArrayInputStream(result.getBytes("UTF-8")));
        }
        catch (JDOMException e)
        {
            SLErrorHandling.SetJDomError("CustDOM " + e.getMessage());
            return false;
        }
        catch (IOException e)
        {
            SLErrorHandling.SetJDomError("IO CustDOM " + e.getMessage());
            return false;
        }

        // A document that CheckStatusforError flags as an error answer stops the load before any
        // list is read.
        if (errorFE.CheckStatusforError(document, result)) return false;

        if(document == null) return false;


        Element elCustVal;

        // CustData
        Element elCustList;

        // A missing or non-numeric nofEntries makes parseInt throw NumberFormatException, which is
        // not caught here.
        nofWA = Integer.parseInt(
                document.getRootElement().getChild("CWAList").getChildText("nofEntries")
            );
        // The count element is removed first, so the loop below sees only CWA children.
        document.getRootElement().getChild("CWAList").removeChild("nofEntries");
        elCustList = document.getRootElement().getChild("CWAList");

        WAArray = new CWAItem[nofWA];
        // getChild returns the first CWA child and removeChild drops that same first one, so each
        // pass reads the next entry. For example, with nofEntries 3 the children fill
        // WAArray[0..2] in XML order. The count must match the number of children.
        for(int i=0;i<nofWA;i++)
        {
            elCustVal = elCustList.getChild("CWA");             // just for readability
            WAArray[i] = new CWAItem(elCustVal);
            elCustList.removeChild("CWA");
        }
        document.getRootElement().removeChild("CWAList");

        nofWASub = Integer.parseInt(
                document.getRootElement().getChild("CWASubList").getChildText("nofEntries")
        );
        document.getRootElement().getChild("CWASubList").removeChild("nofEntries");
        elCustList = document.getRootElement().getChild("CWASubList");

        WASubArray = new CWASubItem[nofWASub];
        for(int i=0;i<nofWASub;i++)
        {
            elCustVal = elCustList.getChild("CWASub");             // just for readability
            WASubArray[i] = new CWASubItem(elCustVal);
            elCustList.removeChild("CWASub");
        }
        document.getRootElement().removeChild("CWASubList");

        // RefTypeList
        nofRefType = Integer.parseInt(
                document.getRootElement().getChild("RefTypeList").getChildText("nofEntries")
        );
        document.getRootElement().getChild("RefTypeList").removeChild("nofEntries");
        elCustList = document.getRootElement().getChild("RefTypeList");

        // The reference types, attribute types and attribute values below follow the same
        // count-then-consume pattern, so each of those lists must be present with its nofEntries.
        RefTypeArray = new CRefTypeItem[nofRefType];
        for(int i=0;i<nofRefType;i++)
        {
            elCustVal = elCustList.getChild("RefType");             // just for readability
            RefTypeArray[i] = new CRefTypeItem(elCustVal);
            elCustList.removeChild("RefType");
        }
        document.getRootElement().removeChild("RefTypeList");

        // AttrTypeList
        nofAttrType = Integer.parseInt(
                document.getRootElement().getChild("AttrTypeList").getChildText("nofEntries")
        );
        document.getRootElement().getChild("AttrTypeList").removeChild("nofEntries");
        elCustList = document.getRootElement().getChild("AttrTypeList");

        AttrTypeArray = new CAttrTypeItem[nofAttrType];
        for(int i=0;i<nofAttrType;i++)
        {
            elCustVal = elCustList.getChild("AttrType");             // just for readability
            AttrTypeArray[i] = new CAttrTypeItem(elCustVal);
            elCustList.removeChild("AttrType");
        }
        document.getRootElement().removeChild("AttrTypeList");

        // AttrValsList
        nofAttrVal = Integer.parseInt(
                document.getRootElement().getChild("AttrValsList").getChildText("nofEntries")
        );
        document.getRootElement().getChild("AttrValsList").removeChild("nofEntries");
        elCustList = document.getRootElement().getChild("AttrValsList");

        AttrValArray = new CAttrValItem[nofAttrVal];
        for(int i=0;i<nofAttrVal;i++)
        {
            elCustVal = elCustList.getChild("AttrVal");             // just for readability
            AttrValArray[i] = new CAttrValItem(elCustVal);
            elCustList.removeChild("AttrVal");
        }
        document.getRootElement().removeChild("AttrValsList");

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

    /**
     * Sucht den Namen einer Wortart aus der Tabelle CustData
     * @param iwa ID der Wortart
     * @return Name der Wortart
     */
    public String retrieveWAText(int iwa)
    {
        // Returns the first word type with this ID; an unknown ID, or a call before getDom, gives
        // the empty string.
        for(int i=0;i<nofWA;i++)
        {
            if(WAArray[i].ID.equals(iwa) )
                return WAArray[i].Text;
        }
        return "";
    }

    /**
     * Sucht den Namen einer WASub aus der Tabelle CustData
     * @param iwa ID der Wortart
     * @return Name der WASub-Untergruppe
     */
    public String retrieveWASubText(Integer iwa)
    {
        for(int i=0;i<nofWASub;i++)
        {
            if(WASubArray[i].ID.equals(iwa) )
                return WASubArray[i].Text;
        }
        return "";
    }

    /**
     * Gibt zu einem numerischen Attributwert den Klartext aus der
     * Tabelle CustData aus.
     * @param iAt   Id des Attributs
     * @param iAv   Wert der Attribut-ID
     * @return Klartext
     */
    public String retrieveAttrValText(Integer iAt, Integer iAv )
    {
        // An entry matches only when both its attribute type and its value ID equal the arguments,
        // so a value ID is resolved within its attribute type. No match gives the empty string.
        for(int i=0;i<nofAttrVal;i++)
        {
            if( AttrValArray[i].AttrTypeID.equals(iAt)
                    &&
                AttrValArray[i].ID.equals(iAv) )
                return AttrValArray[i].Text;
        }
        return "";
    }

    public ArrayList<CAttrValItem> getAttrValList(Integer attrType)
    {
        ArrayList<CAttrValItem> AVList = new ArrayList<CAttrValItem>();
        int ixVal = 0;

        // Collects the values of one attribute type in table order. Because ixVal always equals
        // the list size, add appends. An unknown type yields an empty list, not null.
        for(int i = 0; i<nofAttrVal; i++)
        {
            if(AttrValArray[i].AttrTypeID.equals(attrType))
            {
                AVList.add(ixVal, AttrValArray[i]);
                ixVal++;
            }
        }
        return AVList;
    }

    /**
     * Sucht 1) den Klartext aus der Tabelle CUSTData zur Zusatzinformation zur Vokabel,
     * oder 2) den Namen des zugehörigen booleschen Feldes für die Vokabeltabelle
     * @param iWA WA-ID
     * @param iAT AT-ID
     * @return Klartext bzw. Name des Datenbankfeldes
     */
    public String getAttrTypeText(Integer iWA, Integer iAT, boolean bText)
    {
        // Looks up the attribute type by the pair of word-type ID and attribute-type ID; bText
        // chooses Text, otherwise LText is returned.
        for(int i=0; i<nofAttrType;i++)
        {
            if( iWA.equals(AttrTypeArray[i].WAID)
                &&
                iAT.equals(AttrTypeArray[i].ID))
            {
                if(bText)
                    return AttrTypeArray[i].Text;
                else
                    return AttrTypeArray[i].LText;
            }
        }
        // Unlike the retrieve methods, this returns null when no pair matches, so callers must
        // check for it.
        return null;		// nicht gefunden

    }

    /**
     * Erkennt, ob ein Long- oder String-Typ benötigt wird.
     * @param iWA WA-ID
     * @param iAT AT-ID
     * @return true, wenn Long; sonst false
     */
    public boolean isLongAttr(Integer iWA, Integer iAT)
    {
        // Uses the same pair lookup. It returns true only when DType equals "Long" exactly, and an
        // unknown pair also gives false.
        for(int i=0; i<nofAttrType;i++)
        {
            if( iWA.equals(AttrTypeArray[i].WAID)
                    &&
                    iAT.equals(AttrTypeArray[i].ID))
            {
                if (AttrTypeArray[i].DType.equals("Long"))
                    return true;
                else
                    return false;
            }
        }
        return false;		// nicht gefunden
    }
}
