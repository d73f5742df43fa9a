/*
 * Robolectric tests of syncing between phone and watch, where Wearable.getDataClient returns the
 * WatchDataClient from the stubs, which keeps put items in memory. sent reads what the phone put
 * at a path, while fromWatch and deckFromWatch put items as the watch and run the listeners. Each
 * test first stores the premium flag and then starts MainActivity, since sync works only with
 * premium.
 */
package com.torladex.watchflashcard_us;

import static com.torladex.watchflashcard_us.MainActivityTest.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.torladex.watchflashcard_us.wear.WatchDataClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WatchDataClient watch;

    private void start(boolean premium) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("premium", premium).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast holds because getDataClient returns a WatchDataClient in these tests.
        watch = (WatchDataClient) Wearable.getDataClient(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DataMap sent(String path) throws Exception {
        // The * host stands for any node; the item is looked up by its path.
        DataItem item = watch.getDataItem(Uri.parse("wear://*" + path)).getResult();
        return item == null ? null : DataMapItem.fromDataItem(item).getDataMap();
    }

    private void fromWatch(String path, String key, Object value) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        if (value instanceof Asset) {
            request.getDataMap().putAsset(key, (Asset) value);
        } else {
            request.getDataMap().putString(key, (String) value);
        }
        watch.putFromWatch(request.asPutDataRequest());
        // The item reaches the listeners through a post to the main looper, so idling runs them
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a deck file as the watch does and waits until the phone has taken it in. */
    private void deckFromWatch(String deck) throws InterruptedException {
        // Cleared so that a success toast from an earlier deck cannot end the wait at once.
        ShadowToast.reset();
        fromWatch("/data_watch2phone_byteArray", "dataset", Asset.createFromBytes(deck.getBytes(StandardCharsets.UTF_8)));
        // Polls for the success toast for up to 100 rounds of 50 ms, about five seconds, idling
        // the main looper each round. The wait itself does not fail the test; the asserts after it
        // do.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("Data Sync Success"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sendsSavedDeckAndCurrentCard() throws Exception {
        start(true);
        String word = text(R.id.wordView).trim();
        activity.findViewById(R.id.buttonSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The asset sent at /data_phone2watch_byteArray must hold exactly the bytes of the saved
        // deck file.
        byte[] deck = Files.readAllBytes(new File(MainActivityTest.datasets(), "Capital Cities Flashcards.txt").toPath());
        Asset asset = sent("/data_phone2watch_byteArray").getAsset("dataset");
        assertArrayEquals(deck, IOUtils.toByteArray(watch.getFdForAsset(asset).getResult().getInputStream()));
        // The card message is tab-separated: front, back, then the deck path as stored in
        // settings.
        String[] message = sent("/data_path").getString("message").split("\t");
        assertEquals(word, message[0]);
        assertEquals(text(R.id.meaningView), message[1]);
        assertEquals("/Capital Cities Flashcards.txt", message[2]);
        assertTrue(ShadowToast.showedToast("Sent data to the watch.\nThe watch app must be active for syncing."));
        assertTrue(ShadowToast.showedToast("The watch app must be active for syncing.\nPlease check your watch."));
    }

    @Test
    public void receivesCardThenDeckFromWatch() throws Exception {
        start(true);
        // The card is shown at once. Its deck path /../x.txt must not make the phone write outside
        // the datasets folder, which the two file checks after a pause and resume confirm.
        fromWatch("/data_path", "message", "Berlin\tGermany\t/../x.txt\t3");
        assertEquals(" Berlin", text(R.id.wordView));
        assertEquals("Germany", text(R.id.meaningView));
        controller.pause().resume();
        assertTrue(new File(MainActivityTest.datasets(), "Capital Cities Flashcards.txt").exists());
        assertFalse(new File(MainActivityTest.datasets().getParentFile(), "x.txt").exists());
        fromWatch("/data_path", "message", "Oslo\tNorway\t/Watch.txt\t4");
        assertEquals(" Oslo", text(R.id.wordView));

        // None of these cards is due, as after a review on the watch.
        deckFromWatch("tak\tthanks\t30000101000000\nhej\thello\t30000102000000\n9\n");
        // The deck keeps its cards and review times as sent.
        assertTrue(saved("Watch").startsWith("tak\tthanks\t30000101000000\nhej\thello\t30000102000000\n"));
        // The queue is rebuilt with nothing due.
        assertTrue(ShadowToast.showedToast("지금 복습할 단어가 없습니다.\n가장 복습이 필요한 단어부터 순서대로 나타냅니다."));

        // A card without a valid time is kept and due at once, as in a deck file.
        deckFromWatch("kiitos\tthank you\nhej\thello\tsoon\n10\n");
        // A missing time and the unparsable "soon" both give the same stored time, 20050601000000.
        assertTrue(saved("Watch").startsWith("kiitos\tthank you\t20050601000000\nhej\thello\t20050601000000\n"));
    }

    @Test
    public void syncIsRefusedWithoutPremium() throws Exception {
        start(false);
        String word = text(R.id.wordView);
        activity.findViewById(R.id.buttonSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without premium, the send is refused with a toast and nothing is put at /data_path.
        assertEquals("Sync is a premium feature.", ShadowToast.getTextOfLatestToast());
        assertNull(sent("/data_path"));

        // Reset so that the next check can only see a toast caused by the incoming card.
        ShadowToast.reset();
        fromWatch("/data_path", "message", "Oslo\tNorway\t/Watch.txt\t4");
        assertEquals("Sync is a premium feature.", ShadowToast.getTextOfLatestToast());
        // The card from the watch is not shown; the screen keeps its earlier word.
        assertEquals(word, text(R.id.wordView));
    }
}
