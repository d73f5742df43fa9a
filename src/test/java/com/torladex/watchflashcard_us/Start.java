package com.torladex.watchflashcard_us;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): runs MainActivity under Robolectric through its lifecycle and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView word = activity.findViewById(R.id.wordView);
        TextView numbers = activity.findViewById(R.id.numberView);
        System.out.println("Card:" + word.getText() + "\nDue/total:" + numbers.getText());
    }
}
