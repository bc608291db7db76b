package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for VK SDK's VKApiManager: calls an API method over HTTP at config's base URL with the
 * logged-in user's token, and turns an "error" answer into VKApiExecutionException.
 */
public class VKApiManager {

    /** Stand-in for VK SDK's VKApiConfig. */
    public static class Config {
        /** Where API methods are called; a test points it at a server on 127.0.0.1. */
        public String baseUrl = "https://api.vk.com/method/";

        public String getVersion() {
            return "5.131";
        }
    }

    private final Config config = new Config();
    String accessToken;

    public Config getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws InterruptedException, IOException, VKApiException {
        URL url = new URL(config.baseUrl + call.method + "?v=" + call.version
                + (accessToken == null ? "" : "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String response;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            response = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
        JSONObject error;
        try {
            error = new JSONObject(response).optJSONObject("error");
        } catch (JSONException e) {
            throw new VKApiException(call.method + ": bad response " + response);
        }
        if (error != null) {
            throw new VKApiExecutionException(error.optInt("error_code"), call.method, error.optString("error_msg"));
        }
        return parser.parse(response);
    }
}
