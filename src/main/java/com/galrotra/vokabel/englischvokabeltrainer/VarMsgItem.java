package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class VarMsgItem { // definition of a variable application message
    public String MyKey;
    public String Text;
    public Integer Page;

    /**
     * Each child is removed once it is read, consuming the element; page must hold integer text or
     * a NumberFormatException is thrown.
     */
    VarMsgItem(Element eVarMsgItem){ // parameterized constructor for variable application message
        this.MyKey = eVarMsgItem.getChildText("mykey");
        eVarMsgItem.removeChild("mykey");
        Page = Integer.parseInt(eVarMsgItem.getChildText("page"));
        eVarMsgItem.removeChild("page");
        Text = eVarMsgItem.getChildText("text");
        eVarMsgItem.removeChild("text");
    }
}
