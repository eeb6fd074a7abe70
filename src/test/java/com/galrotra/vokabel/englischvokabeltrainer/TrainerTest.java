/*
 * Checks the translation trainer through its screen. startTrainer opens the first chapter in the
 * normal or reverse direction. Each test then answers by setting the input text, which the trainer
 * judges at once, and moves on with later(1000) and next() until the end screen starts. The first
 * test makes one miss and one transposed-letter typo; the second reads the ad toast after three
 * words; the third checks that reverse mode merges English words that share a German one.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4 and 5: the translation trainer in both directions. */
public class TrainerTest extends AppTest {

    /**
     * Any langDir other than exactly "Normal" opens the reverse trainer; a null langDir throws.
     */
    static ActivityTrainerTrans startTrainer(String langDir) throws Exception {
        choose("1", "0");
        ActivityChapter chapter = chapters();
        tapRow(chapter, R.id.lv_chapter, 0);
        click(chapter, langDir.equals("Normal") ? R.id.bt_trainer_normal : R.id.bt_trainer_reverse);
        ActivityTrainerTrans trainer = follow(ActivityTrainerTrans.class);
        waitFor("first word", () -> trainer.CurrVoc != null);
        return trainer;
    }

    /** Types every translation of the shown word, as a learner who knows it. */
    static void typeAll(ActivityTrainerTrans trainer) {
        EditText input = trainer.findViewById(R.id.et_trans_input);
        VocItem voc = trainer.CurrVoc;
        // Each setText replaces the field, so the translations arrive one at a time in list order.
        // With nofTrans of 0, nothing is typed.
        for (int i = 0; i < voc.nofTrans; i++) {
            input.setText(voc.TransList.get(i).Text);
        }
        idle();
    }

    @Test
    public void translationTrainerChecksAnswersRepeatsWrongWordsAndEnds() throws Exception {
        ActivityTrainerTrans trainer = startTrainer("Normal");
        // No word answered yet out of the chapter's 8.
        assertEquals("0/8 korrekt", text(trainer, R.id.tvSecLineLeft));
        assertEquals(8, trainer.RestOfVocs);

        // a wrong answer shows the result grid; a tap goes on
        VocItem wrong = trainer.CurrVoc;
        assertTrue(text(trainer, R.id.tv_voc).startsWith(wrong.Text));
        ((EditText) trainer.findViewById(R.id.et_trans_input)).setText("xyz");
        // a tap on the button, where its word lies over it
        View next = trainer.findViewById(R.id.ib_next);
        // Window coordinates of the button's centre; for example, a 96x96 button at (600, 400) is
        // touched at (648, 448). Dividing by 2f keeps half pixels.
        int[] at = new int[2];
        next.getLocationInWindow(at);
        float x = at[0] + next.getWidth() / 2f, y = at[1] + next.getHeight() / 2f;
        View window = trainer.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        GridView grid = trainer.findViewById(R.id.gv_result);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("Präge Dir Folgendes gut ein!", text(trainer, R.id.successText));
        assertTrue(grid.getAdapter().getCount() >= 1);
        // The tap on the grid goes on, so RestOfVocs drops from 8 to 7.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals(7, trainer.RestOfVocs);

        // a small typo is accepted: one letter swapped in a word of five or more
        VocItem typo = trainer.CurrVoc;
        String first = typo.TransList.get(0).Text;
        // Only a word with one translation of at least five letters is tried, and otherwise the
        // step is skipped. Swapping the first two letters turns "house" into "ohuse"; a word
        // starting with a double letter stays unchanged.
        if (typo.nofTrans == 1 && first.length() >= 5) {
            ((EditText) trainer.findViewById(R.id.et_trans_input)).setText(first.charAt(1) + "" + first.charAt(0) + first.substring(2));
            idle();
            assertEquals("Du hast alles richtig!", text(trainer, R.id.successText));
            later(1000);
        }

        List<String> asked = new ArrayList<>();
        Intent end = null;
        while (end == null) {
            asked.add(trainer.CurrVoc.Text);
            // For a word with several translations, the first one alone moves the counter to "2/n"
            // (e.g. "2/2" for two). typeAll then starts again from the first.
            if (trainer.CurrVoc.nofTrans > 1) {
                ((EditText) trainer.findViewById(R.id.et_trans_input)).setText(trainer.CurrVoc.TransList.get(0).Text);
                assertEquals("2/" + trainer.CurrVoc.nofTrans, text(trainer, R.id.tv_counter));
            }
            typeAll(trainer);
            assertEquals("Du hast alles richtig!", text(trainer, R.id.successText));
            later(1000);
            end = next();
        }
        assertEquals(ActivityEnd.class.getName(), end.getComponent().getClassName());
        // asked is filled only after the miss, so finding the word here shows it came again.
        assertTrue("the wrong word came again", asked.contains(wrong.Text));
        assertEquals("8/8 korrekt", text(trainer, R.id.tvSecLineLeft));
    }

    @Test
    public void freeUsersGetTheAdAfterTheMiscCountAndTrainOn() throws Exception {
        ActivityTrainerTrans trainer = startTrainer("Normal");
        for (int i = 0; i < 3; i++) {
            // getTextOfLatestToast is null while no toast has been shown, so the ad must not
            // appear within the first three words.
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            typeAll(trainer);
            later(1000);
        }
        assertEquals("Werbung hilft, die kostenlose Version zu finanzieren.", ShadowToast.getTextOfLatestToast());
        assertEquals("ad closed, counting starts anew", 0, SLPreferences.AdVocCnt);
        // Three words answered out of 8 leaves 5.
        assertEquals(5, trainer.RestOfVocs);
        assertFalse(trainer.isFinishing());
    }

    @Test
    public void reverseTrainerAsksGermanWithMergedTranslations() throws Exception {
        ActivityTrainerTrans trainer = startTrainer("Reverse");
        // The chapter's 8 English words give 7 German entries, because two share one German word.
        assertEquals("big and large share »groß«", 7, trainer.RestOfVocs);
        VocItem gross = null;
        for (VocItem voc : trainer.VocList) {
            if (voc.Text.equals("groß")) gross = voc;
        }
        // If no entry reads "groß", gross stays null and this throws instead of failing an
        // assertion.
        assertEquals(2, gross.nofTrans);
        assertEquals("big", gross.TransList.get(0).Text);
        assertEquals("large", gross.TransList.get(1).Text);

        Intent end = null;
        while (end == null) {
            assertTrue(text(trainer, R.id.tv_voc).startsWith(trainer.CurrVoc.Text));
            typeAll(trainer);
            later(1000);
            end = next();
        }
        assertEquals(ActivityEnd.class.getName(), end.getComponent().getClassName());
    }
}
