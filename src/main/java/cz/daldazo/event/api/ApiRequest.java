package cz.daldazo.event.api;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * One HTTP request to the event server, run off the main thread. The path is relative to
 * baseUrl. Every answer reaches onMainFinish; an answer that is not 2xx, or none at all, also
 * reaches the error listener, with the body of the answer ("" when there is none).
 */
public class ApiRequest extends AsyncTask<Void, Void, String> {

    /**
     * Base URL of the event server. The default is the server stand-in on this machine.
     */
    public static String baseUrl = "http://localhost:8080/";

    private static final int TIMEOUT = 15000;

    public enum ApiMethodType {
        GET,
        POST
    }

    public interface OnRequestFinishListener {
        /**
         * Runs on the worker thread right after the answer came.
         */
        void onBackgroundFinish(ApiRequest request, String data);

        /**
         * Runs on the main thread.
         */
        void onMainFinish(ApiRequest request, String data);
    }

    public interface onErrorListener {
        void onError(ApiRequest request, String data);
    }

    private final String path;
    private final ApiMethodType method;
    private List<Pair<String, String>> headers = new ArrayList<>();
    private JSONObject body;
    private OnRequestFinishListener finishListener;
    private onErrorListener errorListener;
    private boolean logEnabled;
    private int answerCode = -1;
    /**
     * Set on the main thread when the answer is handed on, so a request still under way is never
     * OK.
     */
    private int responseCode = -1;

    public ApiRequest(String path) {
        this(path, ApiMethodType.GET);
    }

    public ApiRequest(String path, ApiMethodType method) {
        this.path = path;
        this.method = method;
    }

    public void setHeaders(List<Pair<String, String>> headers) {
        this.headers = headers;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setFinishListener(OnRequestFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setOnErrorListener(onErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean requestIsOK() {
        return responseCode >= 200 && responseCode < 300;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A header without a value (no device id or token yet) is left out.
            for (Pair<String, String> header : headers) {
                if (header.second != null) {
                    connection.setRequestProperty(header.first, header.second);
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                response = read(in);
            }
            answerCode = code;
        } catch (IOException e) {
            Timber.e(e, "Request %s failed", path);
        }
        if (logEnabled) {
            Timber.d("%s %s%s -> %d %s", method, baseUrl, path, answerCode, response);
        }
        if (finishListener != null) {
            finishListener.onBackgroundFinish(this, response);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        responseCode = answerCode;
        if (finishListener != null) {
            finishListener.onMainFinish(this, response);
        }
        if (!requestIsOK() && errorListener != null) {
            errorListener.onError(this, response);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
