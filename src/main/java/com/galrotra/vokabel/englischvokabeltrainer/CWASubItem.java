/*
 * Value object tied to a WAID, read from a JDOM element that loses each child as it is read; both
 * IDs throw NumberFormatException when missing or non-numeric.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CWASubItem {
// CWASubItem
	public Integer ID;
	public Integer WAID;
	public String Text;
	public String LText;
	CWASubItem(Element SubWAttribute){
		ID = Integer.parseInt(SubWAttribute.getChildText("WASubID"));
		SubWAttribute.removeChild("WASubID");
		WAID = Integer.parseInt(SubWAttribute.getChildText("WAID"));
		SubWAttribute.removeChild("WAID");
		Text = SubWAttribute.getChildText("Text");
		SubWAttribute.removeChild("Text");
		LText = SubWAttribute.getChildText("LText");
		SubWAttribute.removeChild("LText");
	}
}
