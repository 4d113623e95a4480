// Stand-in for GraphRequest (com.facebook), the Facebook SDK's Graph API call: a real HTTP GET of
// <base URL><graph path>?<parameters>&access_token=<token>. The base URL is the system property
// "facebook.graph.url" (default "https://graph.facebook.com"), so the calls can go to a local server.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    public static final String BASE_URL_PROPERTY = "facebook.graph.url";
    public static final String DEFAULT_BASE_URL = "https://graph.facebook.com";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final String url;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        // The httpMethod argument is ignored in this stub, so every request is sent as a GET. The
        // SDK's GraphRequest sends the request with the method it is given.
        this(accessToken, graphPath, parameters, (String) null, callback);
    }

    /** A request for a full URL (a "next page" link of a response). */
    GraphRequest(AccessToken accessToken, String url) {
        this(accessToken, null, null, url, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, String url,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.url = url;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    /** Runs the request on this thread, hands the response to the callback (on this thread too) and returns it. */
    public GraphResponse executeAndWait() {
        GraphResponse response = fetch();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private String buildUrl() {
        Uri.Builder builder;
        if (url != null) {
            builder = Uri.parse(url).buildUpon();
        } else {
            String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            builder = Uri.parse(base + (graphPath.startsWith("/") ? "" : "/") + graphPath).buildUpon();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    builder.appendQueryParameter(key, String.valueOf(parameters.get(key)));
                }
            }
        }
        Uri built = builder.build();
        if (accessToken != null && built.getQueryParameter("access_token") == null) {
            built = built.buildUpon().appendQueryParameter("access_token", accessToken.getToken()).build();
        }
        return built.toString();
    }

    private GraphResponse fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            return new GraphResponse(this, code, body, null);
        } catch (IOException e) {
            return new GraphResponse(this, -1, null, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
