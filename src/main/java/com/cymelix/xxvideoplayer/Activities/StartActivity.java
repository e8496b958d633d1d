/*
 * Home screen that shows a grid of promoted apps and sends taps to the store or into the player
 * screen. onCreate sends a push token once (tracked by a "gm" preference), binds the image
 * buttons, then calls setAppInList. setAppInList checks how old the cached catalog JSON is and
 * either shows it through showMoreApps or fetches a fresh copy on a background thread through
 * callApiForApplist. showMoreApps copies links and ad image URLs from that JSON into Glob, refills
 * the static lists and gives them to the grid adapter. Back opens BackActivity when an exit JSON
 * is cached or the device is online, and otherwise needs a second press.
 */
package com.cymelix.xxvideoplayer.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymelix.xxvideoplayer.Adapter.AppList_Adapter;
import com.cymelix.xxvideoplayer.R;
import com.cymelix.xxvideoplayer.Utility.CallAPI;
import com.cymelix.xxvideoplayer.Utility.Glob;
import com.cymelix.xxvideoplayer.gcm_notification.PreferencesUtils;
import com.cymelix.xxvideoplayer.gcm_notification.SendAppToken;
import com.facebook.ads.AdSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int MY_REQUEST_CODE = 3;
    private static final int MY_REQUEST_CODE2 = 4;
    private static final String TAG = "StartActivity";
    int tokenState = 0;
    int counter = 0;
    /**
     * Parallel lists filled by showMoreApps, where index i of each list describes the same catalog
     * entry, so they are always cleared and appended together. Being public static, they keep the
     * last loaded catalog after this activity is gone.
     */
    public static ArrayList<String> listIcon = new ArrayList<>();
    public static ArrayList<String> listName = new ArrayList<>();
    public static ArrayList<String> listUrl = new ArrayList<>();
    public static ArrayList<String> bannerIcon= new ArrayList<>();
    GridView gridMoreApps;
    String gmValue;
    /**
     * Static and set in setStoreToken from a preferences file named after the package, separate
     * from the PreferencesUtils store held in pref.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    private ImageView moread;
    private ImageView ratead;
    private ImageView unlock;
    private static int SPLASH_TIME_OUT = 500;
    private int coordinatorLayout;
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2;
    private ImageView btnCamera;
    private ImageView btnMycreation;
    private ImageView btnmore;
    private ImageView privacy_policy;
    private ImageView btn_rate;
    private Uri uri;
    private PreferencesUtils pref;
    private long diffMillis = 0;
    private int totalHours = 0;
    private LinearLayout lll;
    private LinearLayout adViewLayout;
    private Vibrator vibrator;
    /**
     * Set just before the fetch thread starts and never reset, so showMoreApps, which runs again
     * after a failed or empty fetch, starts at most one request of its own per activity instance.
     */
    private boolean isAlreadyCall = false;
    private boolean dataAvailable = false;
    /**
     * Set only by the long-click listener and never cleared, so after one long press every later
     * short tap on the unlock image also opens MainsplshActivity.
     */
    public boolean longPressed = false;
    private LinearLayout banner_layout;
    private LinearLayout banner_new;

    /**
     * Must run after setContentView and before setAppInList, because showMoreApps sets the adapter
     * and click listener on gridMoreApps.
     */
    private void bindView() {
        gridMoreApps = findViewById(R.id.grid_More_Apps);
        moread = findViewById(R.id.moread);
        ratead = findViewById(R.id.ratead);
        unlock = findViewById(R.id.unlock);
        moread.setOnClickListener(this);
        ratead.setOnClickListener(this);
        unlock.setOnClickListener(this);
        unlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed=true;
                vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                Intent intent = new Intent(getApplicationContext(), MainsplshActivity.class);
                startActivity(intent);
                // Returning true consumes the long press, so onClick is not also called for the
                // same touch.
                return true;
            }
        });

    }

    /**
     * Runs on a background thread. On success the response is cached and stamped before
     * setAppInList runs again, so the age comes out as 0 hours and the new JSON is shown rather
     * than fetched again. On failure the cached JSON, if any, is shown.
     */
    private void callApiForApplist() {
        // Set on the calling thread before the worker starts, so a showMoreApps call that runs
        // before the response arrives does not start a second request.
        isAlreadyCall = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CallAPI.callGet("", "splash_11/" + Glob.appID, false, new CallAPI.ResultCallBack() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        System.out.println("Response-" + response);
                        System.out.println("Code-" + statusCode);
                        pref.setPrefString("splash1_json", response);
                        saveTimeOfGetAppSplash();
                        setAppInList();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // isAlreadyCall is already true here, so showMoreApps will not retry. A
                        // failed fetch with nothing cached leaves the grid empty.
                        showMoreApps();
                    }
                });
            }
        });
        thread.start();
    }


    private void moreapp() {
        // Glob.acc_link may already have been replaced by the "ac_link" value from the cached
        // catalog in showMoreApps.
        Uri uri = Uri.parse(Glob.acc_link);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    private void openGallery() {
        Intent intent = new Intent(this, MainsplshActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, unlike the unlock path in onClick,
        // which keeps it.
        finish();
    }

    /**
     * Works out the cache age in whole hours from two strings in the same format. For example, a
     * stamp of 10:00:00 and a current time of 17:30:00 on the same day give 27,000,000 ms, and
     * 27,000,000 / 3,600,000 truncates to 7, so a fetch starts. At 15:59:59 the result is 5, so
     * the cache is shown.
     */
    private void setAppInList() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDate = df.format(c.getTime());
        String previousDate = pref.getPrefString("time_of_get_app_splash");
        try {

            // Both sides go through the same formatter, so any difference below one second is
            // lost. A clock set back before the stamp gives a negative hour count, which fails the
            // >= 0 test and leads to a fetch when online.
            Date d1 = df.parse(currentDate);
            Date d2 = df.parse(previousDate);

            // in milliseconds
            diffMillis = d1.getTime() - d2.getTime();

            totalHours = (int) (diffMillis / (60 * 60 * 1000));
        } catch (Exception e) {
            e.printStackTrace();
            totalHours = 0;
        }
        // Use the cached list for up to 6 hours, or whenever offline
        if ((totalHours >= 0 && totalHours < 6) || !isOnline()) {
            showMoreApps();
        } else {
            callApiForApplist();
        }
    }

    /**
     * Uses a small state machine on "gm". An empty value becomes "0" on first run, and "0" becomes
     * "1" once the token send has been started while online. An offline first run leaves "0", so
     * the send is tried again on a later launch.
     */
    private void setStoreToken() {
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        gmValue = prefs.getString("gm", "");

        if (tokenState == 0 && gmValue.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gm", "0");
            editor.commit();
            gmValue = prefs.getString("gm", "");
        }

        if (isOnline()) {
            try {
                if (gmValue.equals("0")) {
                    // The flag is written as "1" straight after the send is started, without
                    // waiting for its result. If execute throws, the catch skips the write and
                    // "gm" stays "0".
                    new SendAppToken(getApplicationContext()).execute(getString(R.string.app_name));
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("gm", "1");
                    prefsEditor.commit();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each call inserts another copy of the banner drawable into the media store and shares the
     * returned content URI, with Glob.app_link as the text.
     */
    private void share() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_TEXT, Glob.app_link);
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.banner), null, null)));
        startActivity(Intent.createChooser(share, "Share Image using"));
    }

    /**
     * Runs on the main thread when called from setAppInList, and on the fetch thread when called
     * from the callbacks. For that reason the adapter is attached through runOnUiThread.
     */
    private void showMoreApps() {

        String string_json = pref.getPrefString("splash1_json");
        if (!TextUtils.isEmpty(string_json)) {
            try {
                JSONObject json_obj = new JSONObject(string_json);
                // Each Glob field is overwritten only when its key is present and non-empty, so
                // earlier values stay in place otherwise.
                if (json_obj.optString("ac_link") != null && !TextUtils.isEmpty(json_obj.optString("ac_link")))
                    Glob.acc_link = json_obj.optString("ac_link");

                if (json_obj.optString("privacy_link") != null && !TextUtils.isEmpty(json_obj.optString("privacy_link")))
                    Glob.privacy_link = json_obj.optString("privacy_link");

                if (json_obj.optString("banner_ad") != null && !TextUtils.isEmpty(json_obj.optString("banner_ad")))
                    Glob.banner_image = "http://appcatalog.example/images/" + json_obj.optString("banner_ad");

                if (json_obj.optString("banner_link") != null && !TextUtils.isEmpty(json_obj.optString("banner_link")))
                    Glob.banner_link = json_obj.optString("banner_link");

                if (json_obj.optString("fullscr_ad") != null && !TextUtils.isEmpty(json_obj.optString("fullscr_ad")))
                    Glob.interstitial_image = "http://appcatalog.example/images/" + json_obj.optString("fullscr_ad");

                if (json_obj.optString("fullscr_link") != null && !TextUtils.isEmpty(json_obj.optString("fullscr_link")))
                    Glob.interstitial_link = json_obj.optString("fullscr_link");

                // getJSONArray throws when "data" is missing, and the catch then leaves the old
                // lists and adapter untouched without starting a fetch. A missing key in any entry
                // aborts the loop, leaving only the entries read before it in the cleared lists.
                JSONArray json_array_data = json_obj.getJSONArray("data");
                if (json_array_data.length() != 0) {
                    dataAvailable = true;
                    listIcon.clear();
                    listName.clear();
                    listUrl.clear();
                    bannerIcon.clear();
                    for (int i = 0; i < json_array_data.length(); i++) {
                        JSONObject app_json = json_array_data.getJSONObject(i);
                        String app_name = app_json.getString("application_name");
                        String app_link = app_json.getString("application_link");
                        String app_icon = app_json.getString("icon");
                        String app_banner = app_json.getString("banner");

                        System.out.println("app_name -" + app_name);
                        System.out.println("app_link -" + app_link);
                        System.out.println("app_icon -" + app_icon);

                        listIcon.add("http://appcatalog.example/images/" + app_icon);
                        listName.add(app_name);
                        listUrl.add(app_link);
                        bannerIcon.add("http://appcatalog.example/images/" + app_banner);

                    }
                    final AppList_Adapter appListAdapter = new AppList_Adapter(this, listUrl, listIcon, listName);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridMoreApps.setAdapter(appListAdapter);
                        }
                    });
                } else {
                    // An empty "data" array counts as no catalog and starts a fetch, unless one
                    // was already started by this instance.
                    if (!isAlreadyCall)
                        callApiForApplist();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!isAlreadyCall) {
            callApiForApplist();
        }
        // Set on every call, each time replacing the previous listener.
        gridMoreApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions wrap around the app list
                if (position / listUrl.size() >= 1) {
                    // For example, with 5 apps, position 12 gives 12 / 5 = 2 and 12 - 5 * 2 = 2,
                    // so the third app opens.
                    position = position - listUrl.size() * (position / listUrl.size());
                }
                uri = Uri.parse(listUrl.get(position));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(StartActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Must use the same pattern as setAppInList, otherwise parsing the stamp fails and the cache
     * is always treated as fresh.
     */
    void saveTimeOfGetAppSplash() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDate = df.format(c.getTime());
        pref.setPrefString("time_of_get_app_splash", currentDate);
    }

    public void gotoStore() {
        // Opens the store page of this app's own package, not a catalog entry.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Also counts a network that is still connecting as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    boolean backPressed = false;
    @Override
    public void onBackPressed() {

        // Offline with no cached exit JSON, the user must press Back twice within 2000 ms to
        // leave. The first press only arms backPressed and shows a toast.
        if (!TextUtils.isEmpty(pref.getPrefString("exit_json")) || isOnline()) {
            Intent i = new Intent(this, BackActivity.class);
            startActivity(i);
            finish();
        } else {
            if (backPressed) {
                super.onBackPressed();
                return;
            }
            this.backPressed = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // The handler is created on the main thread, so backPressed is cleared there after 2
            // seconds, ending the window for the second press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }


    @Override
    public void onClick(View view) {


        switch (view.getId()) {
            case R.id.unlock:
                // longPressed becomes true only after a long press on the same image.
                if(longPressed) {
                    Intent i = new Intent(this , MainsplshActivity.class);
                    startActivity(i);
                }
                else
                    Toast.makeText(this, "Please press long to start", Toast.LENGTH_SHORT).show();
                break;

            case R.id.moread:
                moreapp();
                break;
            case R.id.ratead:
                gotoStore();
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled. On denial, the request is repeated while the storage
            // permission is still not granted.
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main1);
        // Runs before pref is assigned, which works because it reads its own SharedPreferences
        // rather than PreferencesUtils.
        setStoreToken();

        pref = PreferencesUtils.getInstance(this);

        bindView();

        // Needs both pref and the bound grid, so it must stay after the two calls above it.
        setAppInList();
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
