/*
 * Builds each request from the base URL, the path, the query parameters and the headers, then
 * sends it synchronously with OkHttp. A request with a body is a POST and one without is a GET. A
 * non-2xx answer throws HttpStatusException with its status code and body text. Any other answer
 * is parsed with Gson into the ResponseBean type that the TypeReference captured.
 */
package com.tapsdk.tapad.internal.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tapsdk.tapad.internal.network.exception.HttpStatusException;
import com.tapsdk.tapad.internal.network.reflect.TypeReference;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a request to the ad API and reads its JSON answer into the asked type. The base URL is
 * the system property api.base.url when it is set.
 */
public class ApiClient {

    private static final String BASE_URL = "https://ad-api.example";

    private final OkHttpClient client = new OkHttpClient();

    /**
     * With this policy the JSON key splash_timeout_duration_in_millis fills the field
     * splashTimeoutDurationInMillis.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public <T> ResponseBean<T> request(TypeReference<ResponseBean<T>> type, String path, Map<String, String> query,
                         Map<String, String> headers, JSONObject body) throws IOException, HttpStatusException {
        // The property is read on every call, so changing it redirects later requests. A base URL
        // plus path that doesn't form a valid URL makes HttpUrl.get throw
        // IllegalArgumentException.
        HttpUrl.Builder url = HttpUrl.get(System.getProperty("api.base.url", BASE_URL) + path).newBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(url.build());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header replaces any earlier value under the same name, so only the last one is kept.
            request.header(entry.getKey(), entry.getValue());
        }
        if (body != null) {
            // The JSON is sent as text/plain in a POST. Without a body the builder stays a GET.
            request.post(RequestBody.create(body.toString(), MediaType.get("text/plain; charset=utf-8")));
        }
        // try-with-resources closes the response on every path, the throw included, which frees
        // its connection.
        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), text);
            }
            // Gson returns null for an empty body.
            return gson.fromJson(text, type.getType());
        }
    }
}
