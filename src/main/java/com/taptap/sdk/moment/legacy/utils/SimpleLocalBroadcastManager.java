package com.taptap.sdk.moment.legacy.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process broadcasts from the moment module to the game, delivered on the main thread.
 */
public class SimpleLocalBroadcastManager {

    private static final SimpleLocalBroadcastManager instance = new SimpleLocalBroadcastManager();

    private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Receiver {
        void onReceive(String action, Map<String, String> params);
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return instance;
    }

    public void registerReceiver(Receiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, Collections.<String, String>emptyMap());
    }

    public void sendBroadcast(final String action, final Map<String, String> params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Receiver receiver : receivers) {
                    receiver.onReceive(action, params);
                }
            }
        });
    }
}
