/*
 * Builds single vocabulary entries as XML in the server's shape and feeds typed answers to
 * VocItem's answer checks. voc() assembles the element, and accepts() wraps the common case of one
 * word checked forward through TestTransCorrectEx. The tests pin down normalisation, the one-typo
 * tolerance for longer words, per-translation bookkeeping and the stricter reverse check.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

import java.io.StringReader;

/** Answer checking in VocItem: what the trainers accept as a right translation. */
public class AnswerCheckTest {

    /** A word as the server sends it, with the given translations and no attributes. */
    static Element voc(int id, String text, String... translations) throws Exception {
        // Every fixed child gets a neutral value, and TransList's nofEntries is set to
        // translations.length so it matches the Trans children appended in the loop below.
        StringBuilder xml = new StringBuilder("<Voc><VocID>" + id + "</VocID><Text>" + text + "</Text><CWAID>1</CWAID>"
                + "<RefType>0</RefType><RefVocID>0</RefVocID><System>false</System><CWASubID>0</CWASubID>"
                + "<AttrTypeID>0</AttrTypeID><AttrValID>0</AttrValID><ShowAttr>false</ShowAttr>"
                + "<VocAttrList><nofEntries>0</nofEntries></VocAttrList><TransList><nofEntries>" + translations.length + "</nofEntries>");
        for (String translation : translations) {
            xml.append("<Trans><Text>").append(translation).append("</Text><OutText></OutText></Trans>");
        }
        xml.append("</TransList></Voc>");
        // detachRootElement frees the Voc element from its Document so it can be added to another
        // tree, as RulesTest.chapter does.
        return new SAXBuilder().build(new StringReader(xml.toString())).detachRootElement();
    }

    static boolean accepts(String answer, String... translations) throws Exception {
        return new VocItem(voc(1, "word", translations), null).TestTransCorrectEx(answer);
    }

    @Test
    public void exactAndNormalisedAnswersAreRight() throws Exception {
        assertTrue(accepts("Schwester", "Schwester"));
        // Leading spaces, case and a trailing "!" are ignored, and "ss" is taken for "ß".
        assertTrue(accepts("  schwester!", "Schwester"));
        assertTrue(accepts("Strasse", "Straße"));
    }

    @Test
    public void oneSmallTypoInALongerWordIsAccepted() throws Exception {
        assertTrue("two letters swapped", accepts("Shcwester", "Schwester"));
        assertTrue("one letter missing", accepts("Schwster", "Schwester"));
        assertTrue("one letter too many", accepts("Schwesster", "Schwester"));
        assertTrue("one letter wrong", accepts("Schwaster", "Schwester"));
    }

    @Test
    public void wrongAnswersAndTyposInShortWordsAreRefused() throws Exception {
        assertFalse(accepts("Bruder", "Schwester"));
        assertFalse("two typos", accepts("Shcwestre", "Schwester"));
        // The four-letter word refuses even a single swap, unlike the nine-letter Schwester above.
        assertFalse("short word", accepts("Kidn", "Kind"));
        assertFalse("empty", accepts("?!", "Kind"));
    }

    @Test
    public void eachTranslationCountsOnceAndTheLabelShowsTheNextOne() throws Exception {
        VocItem go = new VocItem(voc(1, "to go", "gehen", "fahren"), null);
        assertEquals("1/2", go.getTransCountLabel());
        assertTrue(go.TestTransCorrectEx("gehen"));
        // The same translation a second time is refused because it has already counted.
        assertFalse(go.TestTransCorrectEx("gehen"));
        assertEquals("2/2", go.getTransCountLabel());
        go.UpdateTransActionAfterCancel();
        // After a cancel the whole list is shown, with the translation already found plain and the
        // missing one underlined.
        assertEquals("<html><p><strong>gehen, <u>fahren</u></strong></p></html>", go.getTransText());
    }

    @Test
    public void typingInTheReverseTrainerNeedsTheExactWord() throws Exception {
        VocItem word = new VocItem(voc(1, "Schwester", "sister"), null);
        // With true a case difference passes but a swap does not, while with false a swap passes.
        assertFalse(word.TestTransCorrect("sistre", true));
        assertTrue(word.TestTransCorrect("Sister", true));
        VocItem typed = new VocItem(voc(1, "sister", "Schwester"), null);
        assertTrue("forward typing tolerates a swap", typed.TestTransCorrect("Shcwester", false));
    }
}
