/*
 * Copies the Activity, Title and Content texts of one help element into fields and removes each
 * child after reading it.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Element;

/**
 * Verwaltet Hilfeelemente
 */
public class HelpItem
{
    String activity;
    String title;
    String content;

    HelpItem(Element elHelpItem)
    {
        activity = elHelpItem.getChildText("Activity");
        elHelpItem.removeChild("Activity");
        title = elHelpItem.getChildText("Title");
        elHelpItem.removeChild("Title");
        content = elHelpItem.getChildText("Content");
        elHelpItem.removeChild("Content");
    }
}
