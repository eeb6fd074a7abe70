package com.galrotra.vokabel.englischvokabeltrainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jdom2.Document;
import org.jdom2.Element;

import android.text.TextUtils;

/**
 * Verwaltet die Vokabeln eines Kapitels der Tabelle Vocabulary
 */
public class ChapterVocs
{
    public int nofVocs; // aktuelle Länge der Arrays
    public int nofCorrVocs; // aktuell korrigierte Vokabeln, nur zum Zählen
    /**
     * Starts as the count from the XML, then holds the number of kept entries;
     * generateReverseVocList lowers it with each merge.
     */
    public Integer CurrNofVocs;  // Anzahl Vok aus dem XML
    public ArrayList<VocItem> VocList;
    public ArrayList<VocItem> VocReverseList;
    public ArrayList<SearchVoc> SearchVocList;

    public ArrayList<SearchVoc> CurrVocSelection;

    /**
     *
     * @param doc   DOM des Kapitels
     * @param CData Tabellendaten zum Aufbau von Wortarten und Atributen
     * @param GenReverse Wenn zutreffend wird die Rückwärtsliste mit Übersetzungen generiert
     */
    ChapterVocs(Document doc, CustData CData, boolean GenReverse)
    {
        Element elVokList;
        Element elVoc;
        int vokCount;

        nofVocs = 0;
        nofCorrVocs = 0;

        elVokList = doc.getRootElement().getChild("VocList");
        CurrNofVocs = Integer.parseInt(elVokList.getChildText("nofEntries"));
        // Removing the count leaves only Voc children; each loop below reads the first Voc and
        // then removes it to reach the next, so the DOM is consumed.
        elVokList.removeChild("nofEntries");

        elVokList = doc.getRootElement().getChild("VocList");

        VocList = new ArrayList<VocItem>(CurrNofVocs);
        SearchVocList = new ArrayList<SearchVoc>();

        CurrVocSelection = new ArrayList<SearchVoc>();

        VocItem vItem;
        // Either bound at 0 loads the whole chapter, otherwise only the Von..Bis range. If neither
        // is 0 but one is negative, nothing is loaded and nofVocs stays 0.
        if(SLPreferences.VocIdVon==0 || SLPreferences.VocIdBis == 0)

        {   // Hier wird nur der Test der Vokabeln durchgeführt!!!

            if ( SLVokabelTrainer.Testing  && SLVokabelTrainer.glNofTestVoc < CurrNofVocs)
            {   // General NofVocs
                // Testing caps the read at glNofTestVoc+1 entries, e.g. 5 gives 6; the cap applies
                // only when it is below the XML count.
                CurrNofVocs = SLVokabelTrainer.glNofTestVoc+1;
            }

            vokCount = 0;
            for(int i = 0;i<CurrNofVocs;i++)
            {
                elVoc = elVokList.getChild("Voc");
                vItem = new VocItem(elVoc, CData);
                vItem.initActions(CData);
                // Entries not marked TEST are still removed from the DOM but are not kept.
                if (vItem.testAction == VocItem.cAttrAction.TEST)
                {
                    VocList.add(vItem);
                    vokCount++;
                }

                elVokList.removeChild("Voc");
            }
            // From here CurrNofVocs counts kept entries, not the entries in the XML.
            CurrNofVocs = vokCount;
            nofVocs = CurrNofVocs;  // aktuelle Länge des Arrays
        }
        else
        {   // Besonderheit: Hier werden alle Vokabel zwischen den
            // beiden Vokabel-IDs Von/Bis nach der Reihe berücksichtigt.
            // Evtl. spätere VocIDs können dann nicht zum Zuge  kommen!
            boolean bWork;
            int vokCount1;
            int i;

            if (SLPreferences.VocIdVon > 0 && SLPreferences.VocIdBis > 0)
            {
                bWork = false;
                vokCount1 = 0;
                // Collecting starts at the entry with ID VocIdVon and stops after VocIdBis, both
                // included if marked TEST; if VocIdBis comes first, nothing is kept. Unread Voc
                // elements stay in the document.
                for (i = 0; i < CurrNofVocs; i++)
                {
                    vItem = new VocItem(elVokList.getChild("Voc"), CData);
                    vItem.initActions(CData);

                    if (vItem.ID == SLPreferences.VocIdVon)
                        bWork = true;

                    if (bWork)
                    {
                        if (vItem.testAction == VocItem.cAttrAction.TEST)
                        {
                            VocList.add(vItem);
                            vokCount1++;
                        }
                    }
                    elVokList.removeChild("Voc");
                    if (vItem.ID == SLPreferences.VocIdBis) break;  // Kein Ende, falls VocIdBis nicht vorkommt
                }
                CurrNofVocs = vokCount1;
                nofVocs = CurrNofVocs;  // aktuelle Länge des Arrays
            }
        }

        // Merging can shrink VocList, nofVocs and CurrNofVocs.
        if(GenReverse) generateReverseVocList();

    }

    // Wandelt die Vokabelliste in eine Suchliste um, in der die Texte nicht mehrfach
    // vorkommen !!! Setzt voraus, dass alles sortiert ist!!! !!! Muss nach den Testern
    // stehen. !!!
    public void createSearchVocs(CustData CData)
    {
        // Groups runs of equal Text into one SearchVoc with first and last ID, text and index;
        // only neighbouring equal texts merge, case-sensitively. Example: texts A, A, B give (A,
        // 0..1) and (B, 2..2).
        int i;
        SearchVoc SVoc = null;
        int FRank = 0;

        String FText = "";
        int FId = 0;
        for(i=0; i<nofVocs;  i++)
        {
            if( i == 0 )    // beim allerersten
            {
                SVoc = new SearchVoc(VocList.get(i).ID, VocList.get(i).Text, "", i);
                SearchVocList.add(SVoc);
            }
            else if( i != 0 && !FText.equals(VocList.get(i).Text))
            {
                // Closes the previous group with the ID, text and index of its last entry before a
                // new group opens.
                SVoc.addLast(FId, FText, "", FRank);
                SVoc = new SearchVoc(VocList.get(i).ID, VocList.get(i).Text, "", i);
                SearchVocList.add(SVoc);
            }

            FId = VocList.get(i).ID;
            FText = VocList.get(i).Text;
            FRank = i;
        }

        // With no vocabulary SVoc stays null and SearchVocList stays empty.
        if(SVoc != null)
            SVoc.addLast(FId, FText, "", FRank);    // beim allerletzten
        addSearchText(CData);
    }

    public void addSearchText(CustData CData)
    {
        VocItem vItem;
        int i,j;
        int nofvl;

        // Groups are compared with each other, so the group count is the bound.
        nofvl = SearchVocList.size();   // nicht nofVocs!!!

        for(j=0;j<nofvl;j++)
        {
            SearchVoc S = SearchVocList.get(j);
            int j1 = j+1;
            for(i=j1;i<nofvl;i++)           // alle weiteren durchgehen
            {
                // Only S at index j is written; when both lookups succeed, the text found for
                // entry i is what stays.
                if( TextUtils.equals(S.FirstVocTxt, SearchVocList.get(i).FirstVocTxt))
                {
                    vItem = getVocByID(SearchVocList.get(j).FirstVocId);
                    if(vItem != null)
                        S.FirstVocTxtEx = vItem.getSearchText(CData);

                    vItem = getVocByID(SearchVocList.get(i).FirstVocId);
                    if(vItem != null)
                        S.FirstVocTxtEx = vItem.getSearchText(CData);
                }

                if(TextUtils.equals(S.LastVocTxt, SearchVocList.get(i).LastVocTxt))
                {
                    vItem = getVocByID(SearchVocList.get(j).LastVocId);
                    if(vItem != null)
                        S.LastVocTxtEx = vItem.getSearchText(CData);

                    vItem = getVocByID(SearchVocList.get(i).LastVocId);
                    if(vItem != null)
                        S.LastVocTxtEx = vItem.getSearchText(CData);
                }
            }
            // Falls back to the plain text when no equal text was found; assumes both Ex fields
            // start non-null.
            if(S.FirstVocTxtEx.isEmpty()) S.FirstVocTxtEx = S.FirstVocTxt;
            if(S.LastVocTxtEx.isEmpty()) S.LastVocTxtEx = S.LastVocTxt;

        }
    }

    // Liefert die Vokabel mit der angegebenen ID oder null.
    public VocItem getVocByID(int vID)
    {
        // Linear search over the first nofVocs entries; the first match wins.
        for(int i=0;i<nofVocs;i++)
        {
            if(vID == VocList.get(i).ID)
                return VocList.get(i);
        }
        return null;
    }

    public void createCurrVocSelection(int LastRank, CharSequence newEntry)
    {
        CurrVocSelection.clear();

        // Matching is case-insensitive by upper-casing both sides; an empty entry matches every
        // candidate and a null one throws.
        String normNewEntry = newEntry.toString();
        normNewEntry = normNewEntry.toUpperCase();

        for(int i=0;i<SearchVocList.size();i++)
        {
            // LastRank -1 matches on the first text of each group; any other value matches on the
            // last text, only for groups with a larger LastRank.
            if(LastRank == -1)		// nur erste Spalte
            {
                if(SearchVocList.get(i).FirstVocTxt.toUpperCase().startsWith(normNewEntry))
                    CurrVocSelection.add(SearchVocList.get(i));
            }
            else
            {
                if(SearchVocList.get(i).LastRank > LastRank	// alle weiteren Spalten
                        &&
                        SearchVocList.get(i).LastVocTxt.toUpperCase().startsWith(normNewEntry))
                    CurrVocSelection.add(SearchVocList.get(i));
            }
        }
        Collections.sort(CurrVocSelection, new Comparator<SearchVoc>()
        {
            @Override
            public int compare(SearchVoc object1, SearchVoc object2)
            {
                return object1.FirstVocTxt.compareToIgnoreCase(object2.FirstVocTxt);
            }
        });
    }

     // Fasst Vokabeln, deren Übersetzungen alle übereinstimmen, zu einer
     // Vokabel der Rückwärtsliste zusammen.
     public void generateReverseVocList()
     {                   //[A] Die TestAction wird hier nicht beachtet.Das sollte beim Aufbau der
                            // Liste berücksichtigt worden sein.

        int i,j,h,k,t;
        VocItem vTarget;
        VocItem vItem;
        boolean commonTrans;
        ArrayList<TransItem> newTLs;
        TransItem tRev;

        i=0;
        while(i<CurrNofVocs)
        {
            vTarget = VocList.get(i);
            ArrayList<TransItem> copyTLs = new ArrayList<TransItem>();
            newTLs = new ArrayList<TransItem>();

            // oldTLs stays in use for matching and for the reverse text after TransList is
            // replaced.
            ArrayList<TransItem> oldTLs = vTarget.TransList;
            for(j=0;j<vTarget.nofTrans;j++)	// alle bisherigen Übersetzungen anzeigen
            {
                TransItem TI = oldTLs.get(j);
                TI.showAction = VocItem.cAttrAction.DISPLAY;
            }
            tRev = new TransItem(vTarget.Text);
            tRev.NormTT = vTarget.Normalisieren(vTarget.Text);
            newTLs.add(tRev);

            // h starts at 1 for the target's own text, the first entry of newTLs.
            h=1;
            for(j=i+1;j<CurrNofVocs;j++)		// alle Blank-Voc, die mit dem Ziel uebereinstimmen,
            {                       // finden und uebernehmen
                vItem = VocList.get(j);
                commonTrans = false;

                // A later entry merges only if every target translation occurs among its
                // translations by NormTT; extra ones are allowed. Example: target A {x} and entry
                // B {x, y} merge; a target without translations merges nothing.
                for(t=0;t<vTarget.nofTrans;t++)
                {
                    TransItem TIt = oldTLs.get(t);
                    for(k=0;k<vItem.nofTrans;k++)
                    {
                        if(TIt.NormTT.equals(vItem.TransList.get(k).NormTT))
                        {
                            commonTrans = true;
                            break;
                        }
                        else
                        {
                            commonTrans = false;
                            // hier nicht abbrechen!!!
                        }
                    }
                    if(commonTrans == false)
                    {
                        break;
                    }
                }

                if(commonTrans)
                {
                    tRev = new TransItem(vItem.Text);
                    tRev.NormTT = vItem.Normalisieren(vItem.Text);
                    newTLs.add(tRev);
                    h++;	// entspricht h (nofTrans)!!!
                    // The counters follow VocList so the outer loop bound stays valid after the
                    // removal.
                    CurrNofVocs--;  // entfernt den durch j gefundenen Eintrag
                    nofVocs = CurrNofVocs;
                    VocList.remove(j);
                    j--;    // der Nachfolger rückt an die Stelle j
                }
            }

            // Must run before TransList is replaced, so the reverse text comes from the old
            // translations.
            vTarget.Text = vTarget.getTransTextReverse();
            vTarget.TransList = newTLs;
            vTarget.nofTrans = h;
            i++;        // i zeigt auf das NAECHSTE!
        }
    }
}
