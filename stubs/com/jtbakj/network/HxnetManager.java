/*
 * Parses each reply with Gson into the callback's type and reports on the main looper: the data
 * for code 200, otherwise the code and message, or -1 with the exception's message when sending or
 * parsing fails. Null param values are sent as empty strings.
 */
package com.jtbakj.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the app's HTTP client: POSTs form-encoded params to the base URL + path off the main
 * thread and answers on it. The base URL is the system property "hxnet.baseUrl", by default
 * http://localhost:8080, where the backend stand-in (backend.BackendServer) listens.
 */
public class HxnetManager {

    public static final int SUCCESS = 200;
    private static final HxnetManager INSTANCE = new HxnetManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String token;

    public interface NetCallback<T> {
        void onSucessed(T data);

        void onFailed(int code, String msg);

        /** The type of the whole answer, a BaseResponse of T. */
        Type getType();
    }

    public static class BaseResponse<T> {
        public int code;
        public String msg;
        public T data;
    }

    public static HxnetManager getInstance() {
        return INSTANCE;
    }

    /** Sends the token as the Authorization header with the next post only. */
    public HxnetManager setTokne(String token) {
        this.token = token;
        return this;
    }

    public <T> void post(Map<String, String> params, String path, NetCallback<T> callback) {
        String authorization = token;
        token = null;
        new Thread(() -> {
            try {
                BaseResponse<T> response = new Gson().fromJson(request(params, path, authorization), callback.getType());
                mainHandler.post(() -> {
                    if (response.code == SUCCESS) {
                        callback.onSucessed(response.data);
                    } else {
                        callback.onFailed(response.code, response.msg);
                    }
                });
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> callback.onFailed(-1, e.getMessage()));
            }
        }).start();
    }

    private static String request(Map<String, String> params, String path, String authorization) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        URL url = new URL(System.getProperty("hxnet.baseUrl", "http://localhost:8080") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            return body.useDelimiter("\\A").next();
        }
    }
}
