package com.torladex.watchflashcard_us.wear;

import android.app.Activity;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services, used only under Robolectric (robolectric.properties names it):
 * Wearable.getDataClient(Activity) answers with the application's WatchDataClient.
 */
@Implements(Wearable.class)
public class ShadowWearable {

    @Implementation
    protected static DataClient getDataClient(Activity activity) {
        return WatchDataClient.of(activity.getApplicationContext());
    }
}
