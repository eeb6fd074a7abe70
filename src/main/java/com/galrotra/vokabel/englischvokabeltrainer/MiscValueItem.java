/*
 * Copies the appid, mykey and value children of a JDOM element into fields. Each child is removed
 * once read, so the element no longer holds them.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class MiscValueItem {
    int appid;
    String mykey;
    String value;

    /**
     * Integer.parseInt throws NumberFormatException if appid is missing or not numeric.
     */
    MiscValueItem(Element MiscValElement) {
        this.appid = Integer.parseInt(MiscValElement.getChildText("appid"));
        MiscValElement.removeChild("appid");

        this.mykey = MiscValElement.getChildText("mykey");
        MiscValElement.removeChild("mykey");

        this.value = MiscValElement.getChildText("value");
        MiscValElement.removeChild("value");
    }

}
