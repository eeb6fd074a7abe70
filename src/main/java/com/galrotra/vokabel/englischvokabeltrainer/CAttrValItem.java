/*
 * Value object for one attribute value, tied to its type by AttrTypeID and read from a JDOM
 * element whose children are removed as they are read.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CAttrValItem {
    // CAttrValItem
    public Integer ID;
    public Integer AttrTypeID;
    public String  Text;
    public String  LText;
    public boolean bShow;
    /**
     * Not read from XML, so it is null after construction.
     */
    public Integer ShowLine;

    CAttrValItem(Element CAttrValItem){
        // A missing or non-numeric AttrValID or AttrTypeID throws NumberFormatException; a missing
        // bShow reads as false.
        ID = Integer.parseInt(CAttrValItem.getChildText("AttrValID"));
        CAttrValItem.removeChild("AttrValID");
        AttrTypeID = Integer.parseInt(CAttrValItem.getChildText("AttrTypeID"));
        CAttrValItem.removeChild("AttrTypeID");
        Text = CAttrValItem.getChildText("Text");
        CAttrValItem.removeChild("Text");
        LText = CAttrValItem.getChildText("LText");
        CAttrValItem.removeChild("LText");
        bShow = Boolean.parseBoolean(CAttrValItem.getChildText("bShow"));
        CAttrValItem.removeChild("bShow");
    }
}
