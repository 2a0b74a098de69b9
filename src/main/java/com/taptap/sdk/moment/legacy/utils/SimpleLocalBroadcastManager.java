/*
 * Process-wide publish/subscribe for moment events. Senders on any thread post to the main looper,
 * which then calls every registered receiver with the action and string parameters. Receivers must
 * unregister themselves, since the singleton keeps them for the life of the process.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process broadcasts from the moment module to the game, delivered on the main thread.
 */
public class SimpleLocalBroadcastManager {

    /**
     * Created eagerly, so every caller shares one receiver list.
     */
    private static final SimpleLocalBroadcastManager instance = new SimpleLocalBroadcastManager();

    /**
     * Delivery iterates a snapshot, so registering or unregistering inside onReceive does not
     * disturb the loop; a receiver removed during a delivery still gets that delivery.
     */
    private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Receiver {
        void onReceive(String action, Map<String, String> params);
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return instance;
    }

    public void registerReceiver(Receiver receiver) {
        // Adding the same receiver twice makes it get each broadcast twice; unregister removes one
        // occurrence.
        receivers.add(receiver);
    }

    public void unregisterReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, Collections.<String, String>emptyMap());
    }

    /** Sends the intent's action with its extras as text. */
    public void sendBroadcast(Intent intent) {
        // Each extra becomes text with String.valueOf: an int 5 becomes "5" and a null value
        // becomes "null".
        Map<String, String> params = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                params.put(key, String.valueOf(extras.get(key)));
            }
        }
        // An intent with no action is delivered with a null action.
        sendBroadcast(intent.getAction(), params);
    }

    public void sendBroadcast(final String action, final Map<String, String> params) {
        // Delivery is always deferred to a later main-loop pass, even when sent from the main
        // thread. Every receiver gets the same params map object.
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
