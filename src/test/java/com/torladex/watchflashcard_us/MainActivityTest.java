/*
 * Robolectric tests that run MainActivity through its real lifecycle and click its views, reading
 * the screen back as the word, meaning and " due/total " counter texts. Persisted state lives in
 * the app's "datasets" folder of deck files and in the "settings" preferences. useDeck plants a
 * deck and names it as current before start, and saved and savedTime read back what the activity
 * wrote; tests pause the controller before reading the file. Decks are lines of front, back and an
 * optional yyyyMMddHHmmss review time, split by tabs.
 */
package com.torladex.watchflashcard_us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() takes the activity through create, start and resume, so it is on screen with its
        // deck loaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    static File datasets() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("datasets");
    }

    /** Writes a deck file and makes it the deck in use, as an earlier run would have left it. */
    static void useDeck(String name, String lines) throws Exception {
        Files.write(new File(datasets(), name + ".txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the value is stored before the next start reads it. The
        // path keeps the leading slash and the .txt that the app itself stores, as the persistence
        // test shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("current_flashcard", "/" + name + ".txt").commit();
    }

    static String saved(String name) throws Exception {
        return new String(Files.readAllBytes(new File(datasets(), name + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    /** The review time that the saved deck holds for a card, as yyyyMMddHHmmss. */
    private static String savedTime(String deck, String card) throws Exception {
        // Takes the third tab field of the first line whose front equals card, or null if no line
        // starts that way.
        return Arrays.stream(saved(deck).split("\n")).filter(line -> line.startsWith(card + "\t"))
                .map(line -> line.split("\t")[2]).findFirst().orElse(null);
    }

    @Test
    public void firstStartShowsBundledDeckAndHelpOnce() {
        start();
        // The first start uses the bundled deck, with all 34 cards due, and shows the front with a
        // leading space and the meaning hidden.
        assertTrue(text(R.id.wordView).startsWith(" "));
        assertEquals(" 34/34 ", text(R.id.numberView));
        assertEquals(View.INVISIBLE, visibility(R.id.meaningView));
        assertEquals(View.VISIBLE, visibility(R.id.imageView_help1_phone));

        // Full teardown before the second start, so the second activity sees only what the first
        // one stored and no longer shows the help image.
        controller.pause().stop().destroy();
        start();
        assertEquals(View.INVISIBLE, visibility(R.id.imageView_help1_phone));
    }

    @Test
    public void startLoadsDeckNamedInSettings() throws Exception {
        useDeck("Mine", "apple\tsagwa\n");
        start();
        assertEquals(" apple", text(R.id.wordView));
        assertEquals("sagwa", text(R.id.meaningView));
        assertEquals(" 1/1 ", text(R.id.numberView));
    }

    @Test
    public void tapRevealsThenNextMovesOn() {
        start();
        String first = text(R.id.wordView);
        // Tapping the panel reveals the meaning and turns the button into NOT NOW; pressing it
        // then moves to another card and hides the meaning again.
        click(R.id.showMeaningPanel);
        assertEquals(View.VISIBLE, visibility(R.id.meaningView));
        assertEquals("NOT NOW", text(R.id.button_Next));

        click(R.id.button_Next);
        assertNotEquals(first, text(R.id.wordView));
        assertEquals(View.INVISIBLE, visibility(R.id.meaningView));
        assertEquals("REVEAL", text(R.id.button_Next));
    }

    @Test
    public void timeButtonSchedulesCardAndDropsDueCount() throws Exception {
        start();
        String first = text(R.id.wordView).trim();
        click(R.id.button1d);
        // Scheduling a card for one day takes it out of the due count, 34 to 33, while the total
        // stays 34.
        assertEquals(" 33/34 ", text(R.id.numberView));
        assertNotEquals(first, text(R.id.wordView).trim());

        controller.pause();
        // Compared only to the hour, so the minutes and seconds between the click and this line do
        // not matter.
        String tomorrow = LocalDateTime.now().plusHours(24).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
        assertTrue(savedTime("Capital Cities Flashcards", first).startsWith(tomorrow));
    }

    @Test
    public void removeAsksFirstThenPushesCardAway() throws Exception {
        start();
        String first = text(R.id.wordView).trim();
        click(R.id.buttomRemove);
        // The first press only asks, and the card and counts stay. The second press sets the
        // review time to 99991231235959, the largest value the format can hold, so the card leaves
        // the due set.
        assertEquals("Sure?", text(R.id.buttomRemove));
        assertEquals(" " + first, text(R.id.wordView));
        assertEquals(" 34/34 ", text(R.id.numberView));

        click(R.id.buttomRemove);
        assertEquals("Got it!", text(R.id.buttomRemove));
        assertEquals(" 33/34 ", text(R.id.numberView));
        controller.pause();
        assertEquals("99991231235959", savedTime("Capital Cities Flashcards", first));
    }

    @Test
    public void undoStepsBackAndMakesCardDue() {
        start();
        String first = text(R.id.wordView);
        click(R.id.button1w);
        assertEquals(" 33/34 ", text(R.id.numberView));

        // Undo restores both the shown card and its due state, so the count goes back from 33 to
        // 34.
        click(R.id.buttonUndo);
        assertEquals(first, text(R.id.wordView));
        assertEquals(" 34/34 ", text(R.id.numberView));
    }

    private void edit(int button, String front, String back) {
        click(button);
        assertEquals(View.VISIBLE, visibility(R.id.word_Edit));
        // A null front leaves the editor's text as it is and just confirms it.
        if (front != null) {
            ((EditText) activity.findViewById(R.id.word_Edit)).setText(front);
            ((EditText) activity.findViewById(R.id.meaningEdit)).setText(back);
        }
        click(R.id.buttonFinishEdit);
        assertEquals(View.INVISIBLE, visibility(R.id.word_Edit));
    }

    @Test
    public void addSavesNewDueCardUnlessPlaceholderOrEmpty() throws Exception {
        start();
        click(R.id.buttonAdd);
        assertEquals("FRONT", text(R.id.word_Edit));
        // Confirming the untouched placeholder FRONT adds nothing, and neither does an empty
        // front. A real card is shown at once, counted as due (35/35) and saved with a review time
        // after its back.
        click(R.id.buttonFinishEdit);
        assertEquals(" 34/34 ", text(R.id.numberView));

        edit(R.id.buttonAdd, "", "nothing");
        assertEquals(" 34/34 ", text(R.id.numberView));

        edit(R.id.buttonAdd, "Iceland", "Reykjavik");
        assertEquals("Iceland", text(R.id.wordView));
        assertEquals("Reykjavik", text(R.id.meaningView));
        assertEquals(" 35/35 ", text(R.id.numberView));
        assertTrue(saved("Capital Cities Flashcards").contains("Iceland\tReykjavik\t"));
    }

    @Test
    public void editReplacesCardAndEmptyFrontDeletesIt() throws Exception {
        useDeck("Mine", "apple\tsagwa\nbanana\tbanana\n");
        start();
        String first = text(R.id.wordView).trim();
        click(R.id.buttonEdit);
        assertEquals(first, text(R.id.word_Edit));
        ((EditText) activity.findViewById(R.id.meaningEdit)).setText("changed");
        click(R.id.buttonFinishEdit);
        assertEquals("changed", text(R.id.meaningView));
        assertEquals(" 2/2 ", text(R.id.numberView));
        assertTrue(saved("Mine").contains(first + "\tchanged\t"));

        // An empty front on edit deletes the current card: two cards become one, and then none,
        // shown as 0/0.
        edit(R.id.buttonEdit, "", "");
        assertEquals(" 1/1 ", text(R.id.numberView));
        assertTrue(!saved("Mine").contains(first + "\t"));

        edit(R.id.buttonEdit, "", "");
        assertEquals(" 0/0 ", text(R.id.numberView));
    }

    @Test
    public void progressIsSavedOnPauseAndPickedUpByNextStart() throws Exception {
        start();
        click(R.id.button1y);
        controller.pause().stop().destroy();
        assertEquals("/Capital Cities Flashcards.txt", RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE).getString("current_flashcard", null));
        assertEquals(35, saved("Capital Cities Flashcards").split("\n").length);

        start();
        // The next start reads the stored one-year review time, so that card stays out of the due
        // count.
        assertEquals(" 33/34 ", text(R.id.numberView));
    }

    @Test
    public void queueShowsRecentlyDueFirstThenUnlearnedAndWithNothingDueSoonestFirst() throws Exception {
        // With now between 2023 and 3000, old (2020) and recent (2023) are past and new has no
        // time, so three of four are due; later (3000) is not. Due cards come most recent first,
        // then the one without a time.
        useDeck("Order", "old\ta\t20200101000000\nrecent\tb\t20230101000000\nnew\tc\nlater\td\t30000101000000\n");
        start();
        assertEquals(" 3/4 ", text(R.id.numberView));
        assertEquals(Arrays.asList("recent", "old", "new"), nextCards(3));

        // Nothing is due here, so the count is 0/3 and the cards come soonest first: 2900, 2950,
        // then 3000.
        useDeck("Order", "far\ta\t30000101000000\nsoon\tb\t29000101000000\nmid\tc\t29500101000000\n");
        start();
        assertEquals(" 0/3 ", text(R.id.numberView));
        assertEquals(Arrays.asList("soon", "mid", "far"), nextCards(3));
    }

    private List<String> nextCards(int count) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            cards.add(text(R.id.wordView).trim());
            // Two clicks on the word move to the next card, which the order test relies on.
            click(R.id.wordView);
            click(R.id.wordView);
        }
        return cards;
    }

    @Test
    public void helpButtonShowsFiveImagesInTurn() {
        start();
        int[] images = {R.id.imageView_help1_phone, R.id.imageView_help2_phone, R.id.imageView_help3_phone,
                R.id.imageView_help4_phone, R.id.imageView_help5_phone};
        click(images[0]);
        // The first-start image is dismissed so the help button starts from a hidden state. Each
        // tap then hides the current image and shows the next, and after the fifth none is
        // visible.
        assertEquals(View.INVISIBLE, visibility(images[0]));
        click(R.id.buttonHelp);
        for (int i = 0; i < images.length; i++) {
            assertEquals(View.VISIBLE, visibility(images[i]));
            click(images[i]);
            assertEquals(View.INVISIBLE, visibility(images[i]));
        }
        assertEquals(View.INVISIBLE, visibility(images[4]));
    }
}
