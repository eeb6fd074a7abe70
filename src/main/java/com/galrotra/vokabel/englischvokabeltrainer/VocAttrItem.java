package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

/**
 * This is a raw Comparable: compareTo casts its argument, so comparing with anything but a
 * VocAttrItem throws ClassCastException.
 */
public class VocAttrItem implements Comparable { // definition of a vocabulary item child element
    public Integer TypeID; // Vocabulary attribute type ID
    public Integer Rank; // Vocabulary attribute type Rank
    public String ValueString; // String value of attribute
    public Integer ValueLong;  // value of attribute (long)
    public boolean bTest, bShow, isLong, isString;

    public VocItem.cAttrAction showAction; // action of the Attribute type in show mode
    public VocItem.cAttrAction testAction; // action of the Attribute type in test mode
    Integer incorrectInputLong;
    String incorrectInputString;
    boolean bCorrect;

    // constructor with data from data base
    VocAttrItem(Element eAttrItem, int WAID, CustData MyCustData){
        // TypeID, ValueLong and Rank must hold integer text, otherwise a NumberFormatException is
        // thrown. Each child is removed after it is read.
        TypeID = Integer.parseInt(eAttrItem.getChildText("TypeID"));
        eAttrItem.removeChild("TypeID");
        ValueString = eAttrItem.getChildText("ValueString");
        eAttrItem.removeChild("ValueString");
        ValueLong = Integer.parseInt(eAttrItem.getChildText("ValueLong"));
        eAttrItem.removeChild("ValueLong");
        Rank = Integer.parseInt(eAttrItem.getChildText("Rank"));
        eAttrItem.removeChild("Rank");
        // The flags look up TypeID, so they must run after it is parsed.
        bTest = testVocAttrType(WAID, MyCustData);
        bShow = showVocAttrType(WAID, MyCustData);
        isLong = MyCustData.isLongAttr(WAID, TypeID);
        // isString is always the opposite of isLong.
        isString = !isLong;
    }

    public int getRank(){
        return Rank;
    }
    // has to be overriden to make it compatible to Comparable
    // ascending version of compareTo
    @Override
    public int compareTo(Object o) {
        // Sorts ascending by Rank: ranks 1 and 3 give -2, so rank 1 comes first. Rank differences
        // must fit in an int.
        int compareQuantity = ((VocAttrItem) o).getRank();

        //ascending order
        return this.Rank - compareQuantity;
    }

    // returns true if VocAttrType is in the list which has to be checked
    public boolean testVocAttrType( int WAID,  CustData MyCustData) {
        for (int i = 0; i < MyCustData.nofAttrType; i++) {
            // A type counts only if both ID and WAID match and Test is set; only the first
            // nofAttrType entries are scanned, and no match gives false.
            if (MyCustData.AttrTypeArray[i].ID.equals(this.TypeID) &&
                    MyCustData.AttrTypeArray[i].WAID.intValue() == WAID &&
                    MyCustData.AttrTypeArray[i].Test == true)
                return true;
        }
        return false;
    }

    // returns true if Attr has to be shown
    public boolean showVocAttrType( int WAID,  CustData MyCustData) {
        for (int i = 0; i < MyCustData.nofAttrType; i++) {
            // Same match as testVocAttrType, but it decides on bShow.
            if (MyCustData.AttrTypeArray[i].ID.equals(this.TypeID) &&
                    MyCustData.AttrTypeArray[i].WAID.intValue() == WAID &&
                    MyCustData.AttrTypeArray[i].bShow == true)
                return true;
        }
        return false;
    }
}
