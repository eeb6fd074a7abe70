/*
 * Value object for source information, read from a JDOM element, with each child removed once its
 * text is read.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

public class CSourceItem {
// Source Info
	public Integer ID;
	public String Text;
	public String LText;
	public Integer nofChapters;
	public String Publisher;
	public Integer Edition;
	public Integer Active;
	public String AvailableText;
    public boolean LineCntAvailable;
    public boolean SectionsAvailable;
	CSourceItem(Element SourceInfo){
		// nofChapters, Edition and Active are parsed the same way as the ID and throw
		// NumberFormatException when missing or non-numeric. The two boolean flags are true only
		// for the text "true" in any letter case.
		ID = Integer.parseInt(SourceInfo.getChildText("SourceID"));
		SourceInfo.removeChild("SourceID");
		Text = SourceInfo.getChildText("Text");
		SourceInfo.removeChild("Text");
		LText = SourceInfo.getChildText("LText");
		SourceInfo.removeChild("LText");
		nofChapters = Integer.parseInt(SourceInfo.getChildText("nofChapters"));
		SourceInfo.removeChild("nofChapters");
		Publisher = SourceInfo.getChildText("Publisher");
		SourceInfo.removeChild("Publisher");
		Edition = Integer.parseInt(SourceInfo.getChildText("Edition"));
		SourceInfo.removeChild("Edition");
		Active = Integer.parseInt(SourceInfo.getChildText("Active"));
		SourceInfo.removeChild("Active");
		AvailableText = SourceInfo.getChildText("AvailableText");
		SourceInfo.removeChild("AvailableText");
        LineCntAvailable = Boolean.parseBoolean(SourceInfo.getChildText("LineCntAvailable"));
        SourceInfo.removeChild("LineCntAvailable");
        SectionsAvailable = Boolean.parseBoolean(SourceInfo.getChildText("SectionsAvailable"));
        SourceInfo.removeChild("SectionsAvailable");
	}
}
