/*
 * Value object for one attribute type, read from a JDOM element. The constructor reads each
 * child's text and then removes that child, so the element passed in loses these children.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CAttrTypeItem {
// CAttrTypeItem Table
    public Integer  ID;
    public String   Text;
    public String   LText;						// Language specific Text
    public String   DType;
    public Integer  Rank;
    public Integer  WAID;
    public boolean  Test;
    public boolean  Mandatory;
    public boolean  bShow;
    /**
     * Not read from XML, so it is null after construction.
     */
    public Integer ShowLine;

    CAttrTypeItem(Element Item)
    {
        // The Integer fields throw NumberFormatException when a child is missing or is not a whole
        // number. Boolean.parseBoolean gives true only for "true" in any letter case, and false
        // when the child is missing.
        ID = Integer.parseInt(Item.getChildText("AttrTypeID"));
        Item.removeChild("AttrTypeID");
        Text = Item.getChildText("Text");
        Item.removeChild("Text");
        LText = Item.getChildText("LText");
        Item.removeChild("LText");
        DType = Item.getChildText("DType");
        Item.removeChild("DType");
        Rank = Integer.parseInt(Item.getChildText("Rank"));
        Item.removeChild("Rank");
        WAID = Integer.parseInt(Item.getChildText("WAID"));
        Item.removeChild("WAID");
        Test = Boolean.parseBoolean(Item.getChildText("Test"));
        Item.removeChild("Test");
        Mandatory = Boolean.parseBoolean(Item.getChildText("Mandatory"));
        Item.removeChild("Mandatory");
        bShow = Boolean.parseBoolean(Item.getChildText("bShow"));
        Item.removeChild("bShow");
    }
}
