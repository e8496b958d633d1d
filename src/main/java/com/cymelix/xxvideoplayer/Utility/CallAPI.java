/*
 * Performs one blocking GET, reads the whole body into a UTF-8 string and reports it through the
 * callback on the caller's thread. A 2xx status goes to onSuccess; any other status or an
 * exception goes to onFailure. callGet never calls onCancelled. On Android, callers must run it
 * off the main thread.
 */
package com.cymelix.xxvideoplayer.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET against the catalog server, run on the calling thread.
 */
public class CallAPI {

    public static final String BASE_URL = "http://appcatalog.example/";

    public interface ResultCallBack {
        void onSuccess(int statusCode, String response);

        void onFailure(int statusCode, String response);

        void onCancelled();
    }

    /**
     * GETs baseUrl + path, where an empty baseUrl stands for the catalog server's BASE_URL.
     */
    public static void callGet(String baseUrl, String path, boolean useCaches, ResultCallBack callBack) {
        int statusCode = 0;
        try {
            // A null baseUrl throws here and reaches onFailure with statusCode 0.
            HttpURLConnection connection = (HttpURLConnection) new URL((baseUrl.isEmpty() ? BASE_URL : baseUrl) + path).openConnection();
            connection.setUseCaches(useCaches);
            statusCode = connection.getResponseCode();
            // From 400 up, the body is in the error stream. getErrorStream can return null, which
            // the check below turns into an empty body.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // Integer division keeps only the hundreds digit, so 200 to 299 succeed, while 304
            // gives 3 and fails.
            if (statusCode / 100 == 2) {
                callBack.onSuccess(statusCode, body.toString("UTF-8"));
            } else {
                callBack.onFailure(statusCode, body.toString("UTF-8"));
            }
        } catch (Exception e) {
            // statusCode stays 0 when the failure came before any response, for example an unknown
            // host; otherwise it keeps the status already read.
            callBack.onFailure(statusCode, e.toString());
        }
    }
}
