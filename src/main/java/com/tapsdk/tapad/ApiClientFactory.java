/*
 * Keeps one ApiClient per name, created the first time that name is asked for and returned on
 * every later call. getClient is synchronized, so two threads asking for a new name at once get
 * the same client.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * One ApiClient for each name.
 */
public class ApiClientFactory {

    private static final ApiClientFactory instance = new ApiClientFactory();

    private final Map<String, ApiClient> clients = new HashMap<>();

    public static ApiClientFactory getInstance() {
        return instance;
    }

    public synchronized ApiClient getClient(String name) {
        ApiClient client = clients.get(name);
        if (client == null) {
            client = new ApiClient();
            clients.put(name, client);
        }
        return client;
    }
}
