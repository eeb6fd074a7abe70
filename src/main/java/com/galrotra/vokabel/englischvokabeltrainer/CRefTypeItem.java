/*
 * Value object for a reference type, read from a JDOM element that loses each child as it is read;
 * a missing or non-numeric RefTypeID throws NumberFormatException.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CRefTypeItem {
	public Integer ID;
	public String Text;
	public String LText;

	CRefTypeItem(Element ReferenceType){
		ID = Integer.parseInt(ReferenceType.getChildText("RefTypeID"));
		ReferenceType.removeChild("RefTypeID");
		Text = ReferenceType.getChildText("Text");
		ReferenceType.removeChild("Text");
		LText = ReferenceType.getChildText("LText");
		ReferenceType.removeChild("LText");
	}
}
