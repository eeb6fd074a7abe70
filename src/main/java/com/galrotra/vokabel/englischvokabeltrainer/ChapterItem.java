/*
 * Value object for a chapter, read from a JDOM element that loses each child as it is read. The
 * public constructor throws NumberFormatException when CID or LogicalChapter is missing or not a
 * whole number.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

    public class ChapterItem{
        public Integer ID;
        public String Text;
        public String LText;
        public Integer LogicalChapter;
        public ChapterItem(Element Chapter){
            ID = Integer.parseInt(Chapter.getChildText("CID"));
            Chapter.removeChild("CID");
            Text = Chapter.getChildText("Text");
            Chapter.removeChild("Text");
            LText = Chapter.getChildText("LText");
            Chapter.removeChild("LText");
            LogicalChapter = Integer.parseInt(Chapter.getChildText("LogicalChapter"));
            Chapter.removeChild("LogicalChapter");
        }
    }
