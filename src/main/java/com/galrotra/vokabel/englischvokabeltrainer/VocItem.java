/*
 * Holds one vocabulary entry read from a JDOM element, with its translations and grammatical
 * attributes, and runs a quiz over them. The constructor consumes the element: it reads each child
 * and then removes it, so the next getChild call reaches the next sibling of the same name.
 * initActions sets a show action and a test action on every translation and attribute from
 * SLPreferences.testMode. The Test methods then compare normalized answers, accepting one swapped,
 * missing, extra or wrong letter, and record hits in TransCorrectPosList. After a test,
 * UpdateTransActionAfterCancel, ConstructResultText and the get…Text methods turn the cAttrAction
 * states into HTML strings, and resetShowStatus turns entries shown as wrong into displayed or
 * ignored ones.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.util.ArrayList;

import org.jdom2.Element;

public class VocItem {
    public Integer ID;
    public Integer WAID;
    public Integer WASubID;
    public Integer RefType;
    public Integer RefVocID;
    public String Text;

    public boolean bSystem;

    public Integer AttrTypeID;
    public Integer AttrValID;
    public boolean bShowAttr;

    /**
     * Count taken from the nofEntries child, not from the list; every loop over translations runs
     * to this count rather than to TransList.size().
     */
    public int nofTrans;
    public int nofTransCorrect;
    /**
     * Created only when nofTrans is greater than 0, so it stays null for an entry without
     * translations; loops bounded by nofTrans never index it in that case.
     */
    public ArrayList<TransItem> TransList;
    /**
     * Indices into TransList in the order the translations were answered correctly; each hit is
     * added at index nofTransCorrect before that counter is incremented.
     */
    public ArrayList<Integer> TransCorrectPosList;
    public int nofVocAttrCorrect;

    public int nofVocAttr;
    public ArrayList<VocAttrItem> VocAttrList;
    /**
     * Cursor into VocAttrList for the attribute currently asked; TestAttrStringCorrect reads the
     * entry at this position.
     */
    public int VocAttrTestPos;
    public ArrayList<cAttrAction> TransAction;

    /**
     * Incremented by initActions for each attribute put on TEST and by resetShowStatus for each
     * attribute reset from DISPLAYFALSE; initActions uses it to decide whether the entry as a
     * whole is tested in grammar mode.
     */
    public int nofVocAttrTest;

    /**
     * Entry-level action: IGNORE only in GRAMMAR_ONLY mode when no attribute is left to test, TEST
     * otherwise.
     */
    public cAttrAction testAction;

    /**
     * DISPLAY shows a value normally, DISPLAYFALSE shows it underlined as answered wrongly, TEST
     * asks for it and IGNORE neither shows nor asks.
     */
    enum cAttrAction {
        DISPLAY,
        DISPLAYFALSE,
        TEST,
        IGNORE
        };

    //
    // Konstruktor
    //
    VocItem(Element EL_Voc, CustData custData)
    {
        // Basic fields are read first because each VocAttrItem is built with this.WAID.
        this.nofVocAttrTest = 0;

        // Grundinformationen des Eintrags lesen
        retrieveVoc(EL_Voc);
        //
        // Attribute des Eintrags lesen
        //
        this.VocAttrList = new ArrayList<>();
        // getChild returns the first matching child, so each VocAttr is removed after it is read;
        // the next pass then finds the following one. The passed element is left without these
        // children.
        Element EL_VocAttrList = EL_Voc.getChild("VocAttrList");
        // Integer.parseInt throws NumberFormatException if nofEntries is missing or not a number,
        // and the constructor then fails.
        this.nofVocAttr = Integer.parseInt(EL_VocAttrList.getChildText("nofEntries"));
        EL_VocAttrList.removeChild("nofEntries");
        if (this.nofVocAttr > 0) {
            for (int i = 0; i < nofVocAttr; i++) {
                VocAttrItem vai = new VocAttrItem(EL_VocAttrList.getChild("VocAttr"), this.WAID, custData);
                this.VocAttrList.add(vai);
                EL_VocAttrList.removeChild("VocAttr");
            }
        }
        EL_Voc.removeChild("VocAttrList");
        //
        // Übersetzungen des Eintrags lesen
        //
        Element EL_TransList = EL_Voc.getChild("TransList");
        // Translation count; with 0 no TransList is created, and TransCorrectPosList below gets an
        // initial capacity of 0.
        this.nofTrans = Integer.parseInt(EL_TransList.getChildText("nofEntries"));
        EL_TransList.removeChild("nofEntries");
        if (this.nofTrans > 0) {
            this.TransList =  new ArrayList<>(this.nofTrans);
            for (int i = 0; i < nofTrans; i++)
            {
                TransItem ti = new TransItem(EL_TransList.getChild("Trans"));
                // Normalized Text and OutText are computed once here, so every later answer
                // comparison uses NormTT and NormTOT instead of normalizing again.
                ti.NormTT = Normalisieren(ti.Text);
                ti.NormTOT = Normalisieren(ti.OutText);
             this.TransList.add(ti);
             EL_TransList.removeChild("Trans");
            }
        }
        EL_Voc.removeChild("TransList");
        this.TransCorrectPosList = new ArrayList<>(this.nofTrans);
        this.nofVocAttrCorrect = 0;
        this.nofVocAttrTest = 0;
    }

    //
    // Setzt die als falsch angezeigten Einträge je nach Testmodus auf Anzeigen oder Ignorieren zurück
    //
    public void resetShowStatus() {
        // In GRAMMAR_ONLY mode translations are shown rather than asked, so a translation marked
        // wrong becomes plainly visible; in the other modes it is hidden again.
        for (int i = 0; i < this.nofTrans; i++)
        {
            TransItem ti = this.TransList.get(i);
            if (ti.showAction == cAttrAction.DISPLAYFALSE) {
                if (SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) {
                    ti.showAction = cAttrAction.DISPLAY;
                } else {
                    ti.showAction = cAttrAction.IGNORE;
                }
            }
        }
        // Attributes are the other way round: in TRANS_ONLY mode they are shown, otherwise a
        // wrongly answered attribute is hidden and counted in nofVocAttrTest again.
        for (int k = 0; k < this.nofVocAttr; k++) {
            VocAttrItem vai = this.VocAttrList.get(k);
            if (vai.showAction == cAttrAction.DISPLAYFALSE) {
                if (SLPreferences.TestMode.TRANS_ONLY == SLPreferences.testMode) {
                    vai.showAction = cAttrAction.DISPLAY;
                } else {
                    vai.showAction = cAttrAction.IGNORE;
                }
                this.nofVocAttrTest++;
            }
        }
    }

    // Liest die Grundinformationen eines Vokabeleintrags und entfernt die gelesenen Elemente
    public void retrieveVoc(Element EL_Voc)
    {
        // ID des Eintrags
        ID = Integer.parseInt(EL_Voc.getChildText("VocID"));
        // Each child is removed right after it is read, so the constructor later finds only
        // VocAttrList and TransList. A missing numeric child gives getChildText null, and parseInt
        // then throws NumberFormatException.
        EL_Voc.removeChild("VocID");
        // Text des Eintrags
        this.Text = EL_Voc.getChildText("Text");
        EL_Voc.removeChild("Text");
        // Wortart
        this.WAID = Integer.parseInt(EL_Voc.getChildText("CWAID"));
        EL_Voc.removeChild("CWAID");
        // Referenz Typ
        this.RefType = Integer.parseInt(EL_Voc.getChildText("RefType"));
        EL_Voc.removeChild("RefType");
        // Referenz-ID
        this.RefVocID = Integer.parseInt(EL_Voc.getChildText("RefVocID"));
        EL_Voc.removeChild("RefVocID");
        // Systemeintrag
        this.bSystem = Boolean.parseBoolean(EL_Voc.getChildText("System"));
        EL_Voc.removeChild("System");
        // Unterwortart
        this.WASubID = Integer.parseInt(EL_Voc.getChildText("CWASubID"));
        EL_Voc.removeChild("CWASubID");
        // AttrTypeID: Primärattribut mit AttrValID
        this.AttrTypeID = Integer.parseInt(EL_Voc.getChildText("AttrTypeID"));
        EL_Voc.removeChild("AttrTypeID");
        // AttrValID: Wert des Primärattributs
        this.AttrValID = Integer.parseInt(EL_Voc.getChildText("AttrValID"));
        EL_Voc.removeChild("AttrValID");
        // bShowAttr: Zeigt Attribut an
        this.bShowAttr = Boolean.parseBoolean(EL_Voc.getChildText("ShowAttr"));
        EL_Voc.removeChild("ShowAttr");
    }

    /**
     * Resets bCorrect and sets both actions on every translation and attribute for a new test run;
     * nofVocAttrTest is only incremented here, never cleared.
     */
    public void initActions(CustData custData) {

        // Alle Übersetzungen des Eintrags auf Ignorieren oder ggf. sofort testen
        for (int i = 0; i < this.nofTrans; i++)
        {
            TransItem ti = this.TransList.get(i);
            ti.bCorrect = false;
            // In GRAMMAR_ONLY mode translations are displayed and not asked; in TRANS_ONLY and
            // BOTH they are hidden until answered and asked.
            if (SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) {
                ti.showAction = cAttrAction.DISPLAY;
                ti.testAction = cAttrAction.IGNORE;
            } else {
                ti.showAction = cAttrAction.IGNORE;
                ti.testAction = cAttrAction.TEST;
            }

        }
        // Einzelne Attribute Test oder Anzeige
        for (int k = 0; k < this.nofVocAttr; k++) {
            VocAttrItem vai = this.VocAttrList.get(k);
            vai.bCorrect = false;
            // Only attributes flagged bTest can be asked; the rest are displayed or hidden
            // according to bShow.
            if (vai.bTest) {
                if ((SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) || (SLPreferences.TestMode.BOTH == SLPreferences.testMode)) {
                    // The primary attribute (enumeration type equal to AttrTypeID) is neither
                    // asked nor shown here, because getVocText always prints it in the second
                    // line.
                    if (vai.isLong && vai.TypeID.equals(this.AttrTypeID)) {
                        vai.testAction = cAttrAction.IGNORE;
                        vai.showAction = cAttrAction.IGNORE;
                    } else {
                        vai.testAction = cAttrAction.TEST;
                        vai.showAction = cAttrAction.IGNORE;
                        this.nofVocAttrTest++;
                    }
                } else {
                    // In TRANS_ONLY mode testable attributes are shown as hints instead of being
                    // asked.
                    vai.testAction = cAttrAction.IGNORE;
                    vai.showAction = cAttrAction.DISPLAY;
                }
            } else {
                vai.testAction = cAttrAction.IGNORE;
                if (vai.bShow) {
                    vai.showAction = cAttrAction.DISPLAY;
                } else {
                    vai.showAction = cAttrAction.IGNORE;
                }
            }
        }

        // An entry in grammar mode with nothing to ask is skipped as a whole; in every other case
        // the entry is tested.
        if ((SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) && (this.nofVocAttrTest == 0)) {
            this.testAction = cAttrAction.IGNORE;
        } else {
            this.testAction = cAttrAction.TEST;
        }
    }

    // Schaltet zur nächsten Position für einen zu testenden Wert um
    // Im Grammatikmodus wird das Primärattribut übersprungen
    //
    public boolean setNextVocAttrTestPosition() {
        // Moves past the current entry first, then scans forward; each skipped entry, either not
        // on TEST or the primary attribute in grammar mode, advances VocAttrTestPos. Returns true
        // with VocAttrTestPos on an entry to ask, or false when the loop over i ends.
        this.VocAttrTestPos++;
        for (int i = this.VocAttrTestPos; i < this.nofVocAttr; i++)  {
            if (this.VocAttrList.get(this.VocAttrTestPos).testAction == cAttrAction.TEST) {
                if ((SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) && (this.VocAttrList.get(this.VocAttrTestPos).isLong) && (this.AttrTypeID.equals(this.VocAttrList.get(this.VocAttrTestPos).TypeID))) {
                    this.VocAttrTestPos++;
                } else {
                    return true;
                }
            } else {
                this.VocAttrTestPos++;
            }
        }
        return false;
    }

    // Setzt die Position auf den ersten zu testenden Attributeintrag
    // Im Grammatikmodus wird das Primärattribut übersprungen
    // Liefert true, wenn ein solcher Eintrag gefunden wurde
    //
    public boolean setFirstVocAttrTestPosition() {
        // The scan starts at whatever VocAttrTestPos currently holds and advances it past entries
        // not on TEST and, in grammar mode, past the primary attribute.
        for (int i = 0; i < this.nofVocAttr; i++) {
            if (this.VocAttrList.get(this.VocAttrTestPos).testAction == cAttrAction.TEST) {
                if ((SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) && (this.VocAttrList.get(this.VocAttrTestPos).isLong) && (this.AttrTypeID.equals(this.VocAttrList.get(this.VocAttrTestPos).TypeID))) {
                    this.VocAttrTestPos++;
                } else {
                    return true;
                }
            } else {
                this.VocAttrTestPos++;
            }
        }
        return false;
    }


    // Sucht eine richtige Übersetzung unter den noch nicht gefundenen Übersetzungen
    // Dabei spielt die Position keine Rolle, da es sich um eine mögliche Übersetzung handelt
    // Bei Erfolg wird das Ergebnis in den Daten gespeichert
    // Liefert true bei korrekter Antwort
    public boolean TestTransCorrect(String strAntwort, boolean bCheckEx) {
        // Non-Ex mode accepts small typing errors through TransAreEqual; with bCheckEx only an
        // exact match after normalization counts.
        boolean bCorrect;
        int pos = 0;             // Position des gefundenen Eintrags
        int tl1, tl2;
        int AnswerLength;

        String strAntNorm = "";
        // An empty answer is rejected before normalization; an answer made only of punctuation
        // passes this check and normalizes to "".
        if (strAntwort.length() == 0) {
            return false;
        }
        strAntNorm = Normalisieren(strAntwort);
        AnswerLength = strAntNorm.length();
        bCorrect = false;

        if (!bCheckEx) {
            for (int i = 0; i < this.nofTrans; i++)
            {
                if (!this.TransList.get(i).bCorrect) {
                    // Length gate: a translation is only compared when the answer has the same
                    // length as its normalized text or is one letter longer. Example: answer
                    // "HOUSSE" (6) against "HOUSE" (5) passes; a 4-letter answer does not reach
                    // the comparison.
                    tl1 = this.TransList.get(i).NormTT.length();
                    tl2 = this.TransList.get(i).NormTOT.length();
                    // Prüfung auf exakte Gleichheit vs. Vertauschung, Auslassung
                    // ein Buchstabe zuviel oder Buchstabe falsch
                    if ((tl1 == AnswerLength) || (tl1 == AnswerLength - 1)) {
                        bCorrect = TransAreEqual(strAntNorm, this.TransList.get(i).NormTT, this.TransList.get(i).NormTOT);
                    } else if ((this.TransList.get(i).OutTextLen > 0)
                            && ((tl2 == AnswerLength) || (tl2 == AnswerLength - 1))) {
                        bCorrect = TransAreEqual(strAntNorm, this.TransList.get(i).NormTT, this.TransList.get(i).NormTOT);
                    }
                    // Translations already found are skipped, so the same answer given twice
                    // cannot count for one translation twice; the first matching translation wins.
                    if (bCorrect) {
                        pos = i;
                        break;
                    }
                }
            }
        } else {

            for (int i = 0; i < this.nofTrans; i++) {
                // Prüfen, ob schon gefunden
                if (!this.TransList.get(i).bCorrect) {
                    tl1 = this.TransList.get(i).NormTT.length();
                    tl2 = this.TransList.get(i).NormTOT.length();
                    if ((tl1 == AnswerLength) || (tl1 == AnswerLength - 1)) {
                        // contentEquals compares the exact characters, so in this mode no typing
                        // error is accepted.
                        bCorrect = strAntNorm.contentEquals(this.TransList.get(i).NormTT);
                    } else if ((this.TransList.get(i).OutTextLen > 0)
                            && ((tl2 == AnswerLength) || (tl2 == tl1 - 1))) {
                        bCorrect = strAntNorm.contentEquals(this.TransList.get(i).NormTOT);
                    }
                    if (bCorrect) {
                        pos = i;
                        break;
                    }
                }
            }
        }
        if (bCorrect) {
            // Records the hit: the translation is flagged found and shown, and its index is
            // appended in found order to TransCorrectPosList.
            TransList.get(pos).bCorrect = true;
            TransList.get(pos).showAction = cAttrAction.DISPLAY; // auf anzeigen setzen
            this.TransCorrectPosList.add(this.nofTransCorrect, pos);
            this.nofTransCorrect++;
        }

        return bCorrect;
    }

    //
    // Testet bei einem Attribut vom Typ String, ob der eingegebene String richtig oder falsch ist
    // Liefert true bei korrekter Antwort
    //
    public boolean TestAttrStringCorrect(String strAttrStringAnswer)
    {
        boolean bCorrect;
        int answerlength = 0;
        String strAntNorm = "";

        // The answer is compared with the normalized ValueString of the attribute at
        // VocAttrTestPos, exactly and without tolerance. Example: "to-be" and "To Be" both
        // normalize to "TOBE" and match.
        if (strAttrStringAnswer.length() == 0) {
            return false;
        }
        strAntNorm = Normalisieren(strAttrStringAnswer);
        answerlength = strAntNorm.length();
        bCorrect = false;
        String strCompareNorm = Normalisieren(this.VocAttrList.get(this.VocAttrTestPos).ValueString);
        // Test auf Länge und Gleichheit der Teilstrings im Bereich
        if (answerlength == strCompareNorm.length()) {
            bCorrect = strAntNorm.contentEquals(strCompareNorm);
        }
        if (bCorrect) {
            this.VocAttrList.get(this.VocAttrTestPos).bCorrect = true;
        }
        return bCorrect;
    }

    /**
     * Upper-cases the text and removes every character that is not a Latin letter, digit, umlaut
     * or ß, so case, spaces and punctuation never decide a comparison. Example: "to go!" becomes
     * "TOGO"; null becomes "".
     */
    public String Normalisieren(String Original) {
        if (Original == null) {
            return "";
        }
        String regex = "[^a-zA-Z0-9äöüÄÖÜß]";
        Original = Original.toUpperCase();
        Original = Original.replaceAll(regex, "");
        return Original;
    }

    // Vergleicht die normalisierte Antwort mit Text und OutText einer Übersetzung
    // Liefert true bei Gleichheit oder bei einer annehmbaren Abweichung
    // (Vertauschung, Auslassung, ein Buchstabe zuviel oder falsch)
    private boolean TransAreEqual(String strAnswer, String DE_Text, String DE_OutText)
    {
        // OutText length decides whether a tolerant comparison with OutText is tried at all; an
        // empty OutText is only compared exactly.
        int TransLen = 0;
        TransLen = DE_OutText.length();

        // compareTo returning 0 means the strings are equal; an exact match with either Text or
        // OutText is accepted before any tolerance is checked.
        if (   (strAnswer.compareTo(DE_Text) == 0)
            || (strAnswer.compareTo(DE_OutText) == 0)) {
            return true;
        } else {
            // Prüfen, ob Vertauschung oder ein Buchstabe fehlt
            if (TransIstAnnehmbarGleich(strAnswer, DE_Text))
                            return true;
            if (TransLen > 0) {
                // Prüfung, ob OutText mit einem Buchstaben fehlt oder vertauscht
                if (TransIstAnnehmbarGleich(strAnswer, DE_OutText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts exactly one pair of neighbouring letters swapped; any other difference, or a second
     * swap, gives false. Example: "HUOSE" against "HOUSE": at index 1 O and U are crossed, the
     * pair is counted and skipped, and S and E match, so the result is true.
     */
    boolean IstVertauschung(char[] pAnswer, char[] pCompare, int AnswerLength, int CompareLength)
    {
        int iVertSwapCount = 0;

        for (int i = 0; i < AnswerLength && i < CompareLength; i++) {
            if (pAnswer[i] != pCompare[i]) {
                // Prüfen, ob vertauscht
                if ((i + 1 < AnswerLength) && (i + 1 < CompareLength)) {
                    if ((pAnswer[i] == pCompare[i + 1]) && (pAnswer[i + 1] == pCompare[i])) {
                        if (iVertSwapCount > 0)  // Nur eine Vertauschung erlaubt
                            return false;
                        else {
                            iVertSwapCount++;
                            // Skips the second letter of the swapped pair, which was already
                            // checked crosswise.
                            i++;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        // Identical arrays also end with a count of 0 and give false, so this test alone never
        // accepts an unchanged word.
        if (iVertSwapCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * Selects the kind of tolerance by the length difference and refuses short words. Equal
     * lengths and a missing letter need at least 5 letters in the solution, an extra letter at
     * least 6. Example: "HUAS" against "HAUS" has 4 letters and is refused, even though it is one
     * swap.
     */
    boolean TransIstAnnehmbarGleich(String strAnswer, String strCompare)
    {
        boolean bAnswer = false;
        int CompareLength = 0;
        int AnswerLength = 0;

        CompareLength = strCompare.length();
        AnswerLength = strAnswer.length();
        char[] pAnswer = strAnswer.toCharArray();
        char[] pCompare = strCompare.toCharArray();
        // Fall Antwort gleich lang, Lösungstext um 1 Buchstabe kürzer oder länger
        if (AnswerLength == CompareLength) {
            if (CompareLength < 5) {
                return false;
            }
            // Prüfen, ob zwei benachbarte Buchstaben vertauscht wurden
            bAnswer = IstVertauschung(pAnswer, pCompare, AnswerLength, CompareLength);
            if (!bAnswer) {
                // Prüfen, ob ein Buchstabe falsch ist
                bAnswer = IstEinBuchstabeFalsch(pAnswer, pCompare, AnswerLength, CompareLength);

            }
        } else if (AnswerLength == (CompareLength - 1)) {
            if (CompareLength < 5) {
                return false;
            }
            // Prüfen, ob in der Antwort ein Buchstabe fehlt
            bAnswer = IstAuslassung(pAnswer, pCompare, AnswerLength, CompareLength);

        } else if (AnswerLength == (CompareLength + 1)) {
            if (CompareLength < 6) {
                return false;
            }
            // Prüfen, ob in der Antwort ein Buchstabe zuviel ist
            bAnswer = IstEinBuchstabeZuviel(pAnswer, pCompare, AnswerLength, CompareLength);
        }
        return bAnswer;
    }
    private boolean IstEinBuchstabeFalsch(char[] pAnswer, char[] pCompare, int AnswerLength, int CompareLength)
    {
        int nofAbweichungen = 0;
        boolean bAnswer = false;

        // Counts differing positions; a swap of two neighbours makes two differences and is not
        // accepted here.
        for (int i = 0; i < AnswerLength && i < CompareLength; i++) {
            if (pAnswer[i] != pCompare[i])
                nofAbweichungen++;
        }
        if (nofAbweichungen <= 1)
            bAnswer = true;

        return bAnswer;
    }
    /**
     * On a mismatch, one extra Compare position is skipped. For "HOSE" against "HOUSE", S meets U,
     * then S is compared with S and E with E, and the result is true.
     */
    private boolean IstAuslassung(char[] pAnswer, char[] pCompare, int AnswerLength, int CompareLength)
    {
        int j = 0;
        boolean bAnswer = false;
        int nofAbweichungen = 0;

        // The loop stops as soon as either index reaches its length, so a letter missing at the
        // very end yields no mismatch: "HOUS" against "HOUSE" gives 0 and true.
        for (int i = 0; i < AnswerLength && j < CompareLength; i++, j++) {
            if (pAnswer[i] != pCompare[j]) {
                i--; // eine Position in Compare überspringen, die Antwortposition erneut prüfen
                nofAbweichungen++;
            }
        }
        // More than one skipped solution letter means more than a single omission and gives false.
        if (nofAbweichungen <= 1)
            bAnswer = true;

        return bAnswer;
    }
    /**
     * Mirrors IstAuslassung: on a mismatch the solution index stays while the answer index moves
     * on. Example: "HOUSSE" against "HOUSE": at answer index 4 S meets E, j is held at 4, then E
     * meets E; one deviation, so true.
     */
    private boolean IstEinBuchstabeZuviel(char[] pAnswer, char[] pCompare, int AnswerLength, int CompareLength)
    {
        int j = 0;
        boolean bAnswer = false;
        int nofAbweichungen = 0;

        for (int i = 0; i < AnswerLength && j < CompareLength; i++, j++) {
            if (pAnswer[i] != pCompare[j]) {
                j--; // eine Position in Answer überspringen, die Lösungsposition erneut prüfen
                nofAbweichungen++;
            }
        }
        if (nofAbweichungen <= 1)
            bAnswer = true;
        return bAnswer;
    }

    public String getTransCountLabel() {
        // Number of the translation now being asked out of the total. Example: one of three found
        // gives "2/3".
        String strLabel = "" + (this.nofTransCorrect + 1) + "/" + String.valueOf(this.nofTrans);
        return strLabel;

    }
    //
    // Erzeugt den Ergebnistext nach Beendigung eines Tests
    // In strList stehen die Bezeichnungen, in strWert die Werte der nicht gefundenen
    // Übersetzungen und der falsch bestimmten Attribute
    // Das Ergebnis ist die Zahl der Einträge
	//
	int ConstructResultText(CustData custData, ArrayList<String> strList, ArrayList<String> strWert)
	{
        // Fills the parallel lists strList (labels) and strWert (values) row by row at ArrayPos,
        // starting at index 0. Rows come in this order: missing translations, wrong string
        // attributes, wrong enumeration attributes; the return value is the number of rows added.
        boolean bFirst;
        String pAttrTypeText;

        int ArrayPos = 0;

        // Missing translations are listed only in the modes that ask for translations and only if
        // some are still unfound.
        if (((SLPreferences.TestMode.TRANS_ONLY == SLPreferences.testMode)
          || (SLPreferences.TestMode.BOTH == SLPreferences.testMode))
          && (this.nofTrans != this.nofTransCorrect)) {
            bFirst = true;
            for (int i = 0; i < this.nofTrans; i++) {
                if (!this.TransList.get(i).bCorrect) {
                    // Only the first missing translation carries the label; the following rows get
                    // an empty label so they read as one group.
                    if (bFirst) {
                        strList.add(ArrayPos, "<html><em>Übersetzung</em></html>");
                        bFirst = false;
                    } else {
                        strList.add(ArrayPos, "");
                    }
                    // The value is OutText when it is present, otherwise Text in bold.
                    if (this.TransList.get(i).OutText.length() == 0) {
                        strWert.add(ArrayPos,"<html><strong>" + this.TransList.get(i).Text + "</html></strong>");
                    } else {
                        strWert.add(ArrayPos, this.TransList.get(i).OutText);
                    }
                    ArrayPos++;
                }
            }
        }
        // Stringwerte anhängen
        for (int i = 0; i < this.nofVocAttr; i++) {
            // Attributes marked DISPLAYFALSE are listed; string attributes show their stored
            // string.
            if ((this.VocAttrList.get(i).showAction == cAttrAction.DISPLAYFALSE)
                && (this.VocAttrList.get(i).isString)) {
                pAttrTypeText = custData.getAttrTypeText(this.WAID, this.VocAttrList.get(i).TypeID,true);
                strList.add(ArrayPos, "<html><em>" + pAttrTypeText + "</html></em>");
                strWert.add(ArrayPos, "<html><strong>" + this.VocAttrList.get(i).ValueString + "</html></strong>");
                ArrayPos++;
            }
        }
        // Aufzählungswerte anhängen
        for (int i = 0; i < this.nofVocAttr; i++) {
            if ((this.VocAttrList.get(i).showAction == cAttrAction.DISPLAYFALSE)
                && (this.VocAttrList.get(i).isLong)) {
                pAttrTypeText = custData.getAttrTypeText(this.WAID, this.VocAttrList.get(i).TypeID, true);
                strList.add(ArrayPos, "<html><em>" + pAttrTypeText + "</html></em>");
                // Enumeration attributes show the value text looked up in custData by type and
                // numeric value.
                strWert.add(ArrayPos,"<html><strong>" + custData.retrieveAttrValText(this.VocAttrList.get(i).TypeID, this.VocAttrList.get(i).ValueLong) + "</html></strong>");
                ArrayPos++;
            }
        }
	return ArrayPos;
	}

    //
    // Sucht die eingegebene Antwort unter den noch nicht gefundenen Übersetzungen,
    // wobei annehmbare Abweichungen akzeptiert werden
    // Liefert true bei korrekter Antwort
    //
    boolean TestTransCorrectEx(String DE_String)
    {
        // Unlike TestTransCorrect there is no length gate and no exact mode: every unfound
        // translation goes through TransAreEqual with both Text and OutText.
        boolean bCorrect = false;
        int pos = -1;             // Position des gefundenen Eintrags
        String strAntNorm = "";

        strAntNorm = Normalisieren(DE_String);
        // Checked after normalization, so an answer made only of spaces or punctuation, e.g. "?!",
        // is rejected.
        if (strAntNorm.length() == 0) {
            return false;
        }

        for (int i = 0; i < this.nofTrans; i++)
        {
            // Prüfen, ob schon gefunden
            if (!this.TransList.get(i).bCorrect) {
                if (TransAreEqual(strAntNorm, this.TransList.get(i).NormTT, this.TransList.get(i).NormTOT)) {
                    bCorrect = true;
                    pos = i;
                    break;
                }
            }
        }
        if (bCorrect) {
            // Same bookkeeping as in TestTransCorrect: flag found, append the index in found
            // order, show it, count it.
            TransList.get(pos).bCorrect = true;
            this.TransCorrectPosList.add(this.nofTransCorrect, pos);
            this.TransList.get(pos).showAction = cAttrAction.DISPLAY;   // auf anzeigen setzen
            this.nofTransCorrect++;
        }
        return bCorrect;
    }
    //
    // Markiert alle noch nicht gefundenen Übersetzungen zur Anzeige als falsch
    //
    public void UpdateTransActionAfterCancel() {
        // Translations not found become DISPLAYFALSE, which getTransText underlines and
        // resetShowStatus later turns to DISPLAY or IGNORE.
        for (int k = 0; k < nofTrans; k++)
        {
            TransItem ti = this.TransList.get(k);
            if (!ti.bCorrect)
                ti.showAction = cAttrAction.DISPLAYFALSE;
        }
    }
    //
    // Erstellt den kompletten Übersetzungs-Text. OutText wenn vorhanden, oder Text.
    // Falsch bestimmte Übersetzungen werden unterstrichen
    //
    public String getTransText()
    {
        String strText = "";
        for (int i = 0; i < this.nofTrans; i++)
        {
            TransItem ti = this.TransList.get(i);
            // Only DISPLAY and DISPLAYFALSE entries appear, joined by ", ". Example: "Haus" shown
            // and "Heim" wrong give "<html><p><strong>Haus, <u>Heim</u></strong></p></html>".
            if ((ti.showAction == cAttrAction.DISPLAY) || (ti.showAction == cAttrAction.DISPLAYFALSE)) {
                if (!strText.isEmpty()) {
                    strText = strText + ", ";
                }
                if (ti.showAction == cAttrAction.DISPLAYFALSE) {
                    strText = strText + "<u>";
                }
                if (ti.OutText.contentEquals(""))
                    strText = strText.concat(ti.Text);
                else
                    strText = strText.concat(ti.OutText);
                if (ti.showAction == cAttrAction.DISPLAYFALSE) {
                    strText = strText + "</u>";
                }
            }
        }

        strText = "<html><p><strong>" + strText + "</strong></p></html>";
        return strText;
    }

    //
    // Gibt den Übersetzungstext zurück (ohne Unterstreichungen)
    //
    public String getTransTextReverse()
    {
        String strText = "";

        for (int i = 0; i < this.nofTrans; i++)
        {
            TransItem ti = this.TransList.get(i);
            // Same choice of entries and texts as getTransText, but as plain text without HTML or
            // underlining.
            if ((ti.showAction == cAttrAction.DISPLAY) || (ti.showAction == cAttrAction.DISPLAYFALSE)) {
                if (!strText.isEmpty()) {
                    strText = strText + ", ";
                }
                if (ti.OutText.contentEquals(""))
                    strText = strText.concat(ti.Text);
                else
                    strText = strText.concat(ti.OutText);
            }
        }

        return strText;
    }

    // Erzeugt eine Zeile für die Suche
    // Diese enthält den Text des Eintrags und danach Wortart und Unterwortart als em-Text
    public String getSearchText(CustData custData) {
        // Builds "<html><small><strong>Text</strong><em>   WA, WASub</em></small></html>"; the
        // word class text appears only for WAID greater than 0 and the sub-class text only for
        // WASubID greater than 0.
        String strText = "<html><small><strong>";
        strText = strText.concat(Text);
        strText = strText.concat("</strong>");
        String tempText = "<em>   ";
        if (this.WAID > 0)
        {
            tempText = "<em>   ".concat(custData.retrieveWAText(this.WAID));
        }
        if (this.WASubID > 0)
        {
            String WASubText = custData.retrieveWASubText(this.WASubID);
            tempText = tempText.concat(", ").concat(WASubText);
        }
        tempText = tempText + "</em></small>";
        strText = strText.concat(tempText);
        strText = strText.concat("</html>");

        return strText;
    }

    // Erzeugt die Anzeigezeile eines Eintrags
    // Erste Zeile: Text und ggf. Stringattribute, zweite Zeile: Wortart, Unterwortart,
    // Primärattribut und weitere Aufzählungsattribute
    // Falsch bestimmte Attribute werden unterstrichen

    public String getVocText(CustData custData)
    {
        // Two lines: temp holds the bold Text plus string attributes, strLine holds word class,
        // sub-class, primary attribute and other enumeration attributes. Besides building the
        // text, it changes the testAction of the attribute matching the primary type and value to
        // IGNORE.
        int i;                              // laufende Variable für Attribute
        String strLine = "";
        String transLine = "";
        String temp = "";

        temp = "<html><p><strong>";
        temp = temp.concat(Text);
        temp = temp + "</strong>";

        strLine = "<small><em>   ";
        if (this.WAID > 0)
        {
            strLine = "<small><em>   ".concat(custData.retrieveWAText(this.WAID));
        }
        if (this.WASubID > 0)
        {
            String temp2;
            temp2 = custData.retrieveWASubText(WASubID);
                strLine = strLine.concat(", ").concat(temp2);
        }
        // Primärattribut anzeigen
        if (AttrTypeID > 0) {
            String AttrTypeValText;
            AttrTypeValText = custData.retrieveAttrValText(AttrTypeID, AttrValID);
            // Diesen Eintrag beim Test ausschließen
            for (i = 0; i < this.nofVocAttr; i++) {
                // Matches by both type and value, and only the first such attribute is set to
                // IGNORE.
                if (this.VocAttrList.get(i).TypeID.equals(AttrTypeID)
                    && this.VocAttrList.get(i).ValueLong.equals(AttrValID)) {
                    this.VocAttrList.get(i).testAction = cAttrAction.IGNORE;
                    break;
                }
            }
            strLine = strLine.concat(", ").concat(AttrTypeValText);
        }
        // Sonstige angezeigte Attribute
        for (i = 0; i < this.nofVocAttr; i++) {
            VocAttrItem vai = this.VocAttrList.get(i);
            if ((vai.showAction == cAttrAction.DISPLAY) || (vai.showAction == cAttrAction.DISPLAYFALSE)) {
                if (vai.isLong) {
                    // Primärattribut wurde bereits angezeigt
                    if (!AttrTypeID.equals(vai.TypeID) || !AttrValID.equals(vai.ValueLong)) {
                        String AttrValText = custData.retrieveAttrValText(vai.TypeID, vai.ValueLong);
                        String temp3 = strLine.concat(", ");
                        if (vai.showAction == cAttrAction.DISPLAYFALSE) {
                            temp3 = temp3.concat("<u>");
                        }
                        strLine = temp3.concat(AttrValText);
                        if (vai.showAction == cAttrAction.DISPLAYFALSE) {
                            strLine = strLine.concat("</u>");
                        }
                    }
                } else if (SLPreferences.LangDir.contains("Normal")
                        || SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) {
                    String temp3 = temp.concat(", ");
                    if (vai.showAction == cAttrAction.DISPLAYFALSE) {
                        temp3 = temp3.concat("<u>");
                    }
                    temp = temp3.concat(this.VocAttrList.get(i).ValueString);
                    if (vai.showAction == cAttrAction.DISPLAYFALSE) {
                        temp = temp.concat("</u>");
                    }
                }
            }
        }
        // The two lines are joined with a line break inside one HTML paragraph.
        strLine = strLine + "</em></small>";
        transLine = temp.concat("<br>" + strLine);
        transLine = transLine.concat("</p></html>");

        return transLine;
    }

    //
    // Liefert true, wenn im Übersetzungsmodus noch nicht alle Übersetzungen gefunden wurden
    //
    public boolean transRemaining() {
        // In GRAMMAR_ONLY mode translations are not asked, so this always returns false there.
        if ((SLPreferences.testMode == SLPreferences.TestMode.TRANS_ONLY) || (SLPreferences.testMode == SLPreferences.TestMode.BOTH)) {
            if (this.nofTransCorrect < this.nofTrans) {
                return true;
            }
        }
        return false;
    }

    //
    // Ein Eintrag gilt als vollständig richtig bestimmt, wenn die Übersetzungen vollständig bestimmt wurden
    // und, wenn im Mode GRAMMAR_ONLY und BOTH alle Attribute korrekt bestimmt wurden
    // Liefert true, wenn es nur korrekte Teiltests erfolgten
    //
    public boolean isAllCorrect() {
        // An entry counts as fully correct when no asked attribute is still wrong and no
        // translation remains; attributes are only checked in GRAMMAR_ONLY and BOTH.
        boolean bAllCorrect = false;
        boolean bAttrCorrect = true;
        boolean bTransCorrect = false;

        if ((SLPreferences.TestMode.GRAMMAR_ONLY == SLPreferences.testMode) || (SLPreferences.TestMode.BOTH == SLPreferences.testMode)) {
            for (int j = 0; j < this.nofVocAttr; j++) {
                // Only attributes flagged bTest count; the first wrong one decides the result.
                if ((this.VocAttrList.get(j).bTest) && (!this.VocAttrList.get(j).bCorrect)) {
                    bAttrCorrect = false;
                    j = this.nofVocAttr; // Schleife beenden
                }
            }
        }
        // In GRAMMAR_ONLY mode transRemaining is false, so only the attribute result decides.
        bTransCorrect = !transRemaining();
        if (bTransCorrect && bAttrCorrect)
            bAllCorrect = true;
        return (bAllCorrect);
    }
}
