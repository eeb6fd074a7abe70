/*
 * Pairs a chapter ID with a text string that starts out empty.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

public class VocDomString {
    int ChapterID;
    String DomString;

    public VocDomString(){
        DomString = "";
    }
}
