/*
 * Value object read from a JDOM element, with each child removed after it is read.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CWAItem {
// CWAItem

	public Integer ID;
	public String Text;
	public String LText;
	public String BTextAttr1;
	public String BTextAttr2;
	public boolean bDisplay;
	
	CWAItem(Element WordAttribute){
		// A missing or non-numeric CWAID child throws NumberFormatException.
		ID = Integer.parseInt(WordAttribute.getChildText("CWAID"));
		WordAttribute.removeChild("CWAID");
		Text = WordAttribute.getChildText("Text");
		WordAttribute.removeChild("Text");
		LText = WordAttribute.getChildText("LText");
		WordAttribute.removeChild("LText");
		BTextAttr1 = WordAttribute.getChildText("BTextAttr1");
		WordAttribute.removeChild("BTextAttr1");
		BTextAttr2 = WordAttribute.getChildText("BTextAttr2");
		WordAttribute.removeChild("BTextAttr2");
		// bDisplay is read from the child named display, not bDisplay; a missing child yields
		// false.
		bDisplay = Boolean.parseBoolean(WordAttribute.getChildText("display"));
		WordAttribute.removeChild("display");
	}
}
