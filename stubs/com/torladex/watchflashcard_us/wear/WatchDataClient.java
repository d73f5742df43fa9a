/*
 * Keeps put items in memory, found by URI path alone, and returns tasks that are already complete,
 * whereas Play services works asynchronously through its Wearable service; putFromWatch plays the
 * watch side.
 */
package com.torladex.watchflashcard_us.wear;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Wearable Data Layer of Google Play services and a paired watch, used only under
 * Robolectric. It keeps the items that the phone puts, so that they can be read back as the watch
 * gets them, puts items as the watch and delivers them to the listeners, and hands out the bytes
 * of the assets that it holds. One per application.
 */
public class WatchDataClient extends DataClient {

    private static WatchDataClient current;

    private final Context application;
    private final Map<String, DataItem> items = new HashMap<>();
    private final Map<String, byte[]> assetBytes = new HashMap<>();
    private final List<OnDataChangedListener> listeners = new ArrayList<>();

    private WatchDataClient(Context application) {
        super(application, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.application = application;
    }

    static synchronized WatchDataClient of(Context application) {
        if (current == null || current.application != application) {
            current = new WatchDataClient(application);
        }
        return current;
    }

    @Override
    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(store(request));
    }

    /**
     * Puts an item as the watch does; the listeners get it as a changed item on the main thread.
     */
    public void putFromWatch(PutDataRequest request) {
        DataItem item = store(request);
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnDataChangedListener> targets;
            synchronized (this) {
                targets = new ArrayList<>(listeners);
            }
            for (OnDataChangedListener listener : targets) {
                listener.onDataChanged(new ChangedEvents(item));
            }
        });
    }

    private synchronized DataItem store(PutDataRequest request) {
        Map<String, DataItemAsset> assets = new HashMap<>();
        for (Map.Entry<String, Asset> entry : request.getAssets().entrySet()) {
            String id = "asset" + assetBytes.size();
            // zza() is the library's getter for the bytes given to Asset.createFromBytes.
            assetBytes.put(id, entry.getValue().zza());
            assets.put(entry.getKey(), new ItemAsset(id, entry.getKey()));
        }
        DataItem item = new Item(request.getUri(), request.getData(), assets);
        items.put(request.getUri().getPath(), item);
        return item;
    }

    @Override
    public synchronized Task<DataItem> getDataItem(Uri uri) {
        // The URI's host is ignored here, unlike Play services, where it names the node that put
        // the item.
        return Tasks.forResult(items.get(uri.getPath()));
    }

    @Override
    public synchronized Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        byte[] bytes = assetBytes.get(asset.getDigest());
        if (bytes == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown asset: " + asset));
        }
        return Tasks.forResult(new GetFdForAssetResponse() {
            @Override
            public ParcelFileDescriptor getFdForAsset() {
                // Only getInputStream works; asking for a file descriptor throws, unlike Play
                // services.
                throw new UnsupportedOperationException();
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public void release() {
            }
        });
    }

    @Override
    public synchronized Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    @Override
    public Task<DataItemBuffer> getDataItems() {
        // This method and the other overrides below that throw are not implemented here, while
        // Play services answers them.
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    private static class Item implements DataItem {
        private final Uri uri;
        private byte[] data;
        private final Map<String, DataItemAsset> assets;

        Item(Uri uri, byte[] data, Map<String, DataItemAsset> assets) {
            this.uri = uri;
            this.data = data;
            this.assets = assets;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return assets;
        }

        @Override
        public DataItem freeze() {
            // Returns the same object instead of a frozen copy as in Play services.
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static class ItemAsset implements DataItemAsset {
        private final String id, key;

        ItemAsset(String id, String key) {
            this.id = id;
            this.key = key;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDataItemKey() {
            return key;
        }

        @Override
        public DataItemAsset freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /**
     * Holds one changed item; for-each reads iterator().
     */
    private static class ChangedEvents extends DataEventBuffer {
        private final DataEvent event;

        ChangedEvents(DataItem item) {
            super(DataHolder.empty(0));
            event = new DataEvent() {
                @Override
                public int getType() {
                    return TYPE_CHANGED;
                }

                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public DataEvent freeze() {
                    return this;
                }

                @Override
                public boolean isDataValid() {
                    return true;
                }
            };
        }

        @Override
        public Iterator<DataEvent> iterator() {
            return Collections.singletonList(event).iterator();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
