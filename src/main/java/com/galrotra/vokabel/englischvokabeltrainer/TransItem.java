/*
 * Holds one translation of a vocabulary item, built either from an XML element or from a plain
 * string, with the text lengths cached and the correctness flag cleared.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class TransItem { // definition of a vocabulary item child element
    public String Text, OutText;
    int TextLen, OutTextLen;
    String NormTT;
    String NormTOT;
    boolean bCorrect;

    public VocItem.cAttrAction showAction, testAction;
    /**
     * The Text and OutText children must both exist, since their lengths are taken right away;
     * each child is removed after it is read.
     */
    TransItem(Element eTransItem){
        Text = eTransItem.getChildText("Text");
        eTransItem.removeChild("Text");
        OutText = eTransItem.getChildText("OutText");
        eTransItem.removeChild("OutText");
        TextLen = Text.length();
        OutTextLen = OutText.length();
        bCorrect = false;
    }
    TransItem(String Translation){
        Text = Translation;
        OutText = "";
        TextLen = Text.length();
        OutTextLen = 0;
        NormTOT = "";
        bCorrect = false;
        showAction = VocItem.cAttrAction.IGNORE;
        testAction = VocItem.cAttrAction.TEST;

    }
}
