/*
 * Robolectric tests of the settings screen, opened as the user does it. The main screen's settings
 * button starts an intent, which is caught and used to build SettingsActivity while MainActivity
 * stays alive but paused. Settings buttons call into that MainActivity, so results are read from
 * its views, from the latest dialog and from toasts. The tests cover choosing or resetting a deck,
 * importing a picked text file under a title, deleting decks, the help dialogs, and a purchase
 * that cannot start.
 */
package com.torladex.watchflashcard_us;

import static com.torladex.watchflashcard_us.MainActivityTest.datasets;
import static com.torladex.watchflashcard_us.MainActivityTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private SettingsActivity settings;

    /** Starts the app and opens the settings screen with its button, as the user does. */
    @Before
    public void openSettings() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        main.findViewById(R.id.buttonSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing main mirrors it being covered by settings; a later test resumes and pauses it
        // again to make it save.
        mainController.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private String mainText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private AlertDialog clickForDialog(int button) {
        settings.findViewById(button).performClick();
        // Runs what the click posted to the main looper, so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the list item equal to the given text and clicks it by position; a missing item fails
     * the test rather than clicking nothing.
     */
    private static void pick(AlertDialog dialog, String item) {
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(item)) {
                dialog.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void selectsSavedDeckOrResetSample() throws Exception {
        // Deck files appear in the selection list by their name without .txt.
        Files.write(new File(datasets(), "Mytxt.txt").toPath(), "apple\tsagwa\n".getBytes(StandardCharsets.UTF_8));
        AlertDialog dialog = clickForDialog(R.id.buttonSelect);
        assertEquals("Select Flashcards", title(dialog));
        pick(dialog, "Mytxt");
        assertEquals(" apple", mainText(R.id.wordView));
        assertEquals(" 1/1 ", mainText(R.id.numberView));

        // A [sample] entry asks for a Flashcards Reset first; confirming it loads that sample, 30
        // cards all due.
        pick(clickForDialog(R.id.buttonSelect), "[sample] GRE Voca Flashcards");
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flashcards Reset", title(reset));
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 30/30 ", mainText(R.id.numberView));
    }

    /** Picks the file in the document chooser that getTXT opens and answers the title dialog. */
    private void importAs(File file, String title) {
        // getTXT starts a chooser for a result, and receiveResult answers it with the file's URI
        // as if the user had chosen it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter a new flashcards title.", title(dialog));
        // The title dialog's custom view holds the EditText as its first child.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importsPickedFileUnderTitle() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.txt");
        Files.write(picked.toPath(), "kiwi\tfruit\nlime\tcitrus\n".getBytes(StandardCharsets.UTF_8));
        String before = mainText(R.id.wordView);

        settings.findViewById(R.id.buttonAddTXT).performClick();
        assertTrue(main.isWaitingTXT);
        assertTrue(settings.isFinishing());
        // An empty title imports nothing: the main screen keeps its card, and the waiting flag is
        // still cleared.
        importAs(picked, "");
        assertEquals(before, mainText(R.id.wordView));
        assertFalse(main.isWaitingTXT);

        settings.findViewById(R.id.buttonAddTXT).performClick();
        // A title holding a path part such as ../ is refused with a toast.
        importAs(picked, "../x");
        assertEquals("Invalid flashcards title.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, mainText(R.id.wordView));

        settings.findViewById(R.id.buttonAddTXT).performClick();
        importAs(picked, "Fruit");
        assertEquals(" 2/2 ", mainText(R.id.numberView));
        // Resuming and then pausing makes main write the new deck, so the file can be read.
        mainController.resume().pause();
        assertTrue(saved("Fruit").startsWith("kiwi\tfruit\t"));
    }

    @Test
    public void removesSavedDeckButNotTheOneInUse() throws Exception {
        File old = new File(datasets(), "Oldtxt.txt");
        Files.write(old.toPath(), "a\tb\n".getBytes(StandardCharsets.UTF_8));
        // Decks not in use are deleted from disk; the one named in settings gets an Error dialog
        // and stays.
        pick(clickForDialog(R.id.buttonDelete), "Oldtxt");
        assertFalse(old.exists());

        pick(clickForDialog(R.id.buttonDelete), "Capital Cities Flashcards");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", title(error));
        assertEquals("The flashcards are currently in use.\n",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(new File(datasets(), "Capital Cities Flashcards.txt").exists());
    }

    @Test
    public void helpButtonsOpenTheirDialogs() {
        assertEquals("Flashcards file format", title(clickForDialog(R.id.buttonHelpFormat)));
        assertEquals("Sync with Watch", title(clickForDialog(R.id.buttonHelpSync)));
        assertEquals("Flashcards Display Order", title(clickForDialog(R.id.buttonHelpOrder)));
    }

    @Test
    public void premiumTellsUserWhenBillingIsUnavailableAndStaysUnpaid() {
        // Under Robolectric the billing request never reaches Play's sheet, so the unavailable
        // toast shows and premium stays false both in the preferences and on the activity.
        settings.findViewById(R.id.buttonPremium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase is not available now.", ShadowToast.getTextOfLatestToast());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("premium", false));
        assertFalse(main.isPremium);
    }
}
