/*
 * Runs one GET on the AsyncTask's background thread, which keeps CallAPI's blocking call off the
 * UI thread. It reports nothing: all three callbacks are empty, so a failed send is dropped
 * silently. The token sent is the device's ANDROID_ID.
 */
package com.cymelix.xxvideoplayer.gcm_notification;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import com.cymelix.xxvideoplayer.Utility.CallAPI;

/**
 * Sends the app name (the argument of execute) and this device's token to the catalog server.
 */
public class SendAppToken extends AsyncTask<String, Void, Void> {

    private final Context context;

    public SendAppToken(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... appName) {
        String token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both values are percent-encoded, so a name with spaces goes out with %20, as the test
        // checks. Only the first execute argument is used, and calling execute with no argument
        // throws here.
        CallAPI.callGet("", "app_token?app_name=" + Uri.encode(appName[0]) + "&token=" + Uri.encode(token), false, new CallAPI.ResultCallBack() {
            @Override
            public void onSuccess(int statusCode, String response) {
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }

            @Override
            public void onCancelled() {
            }
        });
        return null;
    }
}
