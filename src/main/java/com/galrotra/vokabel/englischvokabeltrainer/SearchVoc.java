/*
 * Holds the first and last vocabulary entries of a search: the constructor fills the First fields
 * and addLast fills the Last fields. Ids and ranks stay 0, and texts stay null, until set.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

public class SearchVoc {

    int FirstVocId = 0;
    int LastVocId = 0;
    String FirstVocTxt;
    String FirstVocTxtEx;
    String LastVocTxt;
    String LastVocTxtEx;
    int FirstRank = 0;
    int LastRank = 0;

    SearchVoc(int vocId, String vocTxt, String vocTxtEx, int vocRank) {

        FirstVocId = vocId;
        FirstVocTxt = vocTxt;
        FirstVocTxtEx = vocTxtEx;
        FirstRank = vocRank;

    }

    public void addLast(int vocId, String vocTxt, String vocTxtEx, int vocRank) {

        LastVocId = vocId;
        LastVocTxt = vocTxt;
        LastVocTxtEx = vocTxtEx;
        LastRank = vocRank;

    }

}
