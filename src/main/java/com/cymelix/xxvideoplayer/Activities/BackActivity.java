package com.cymelix.xxvideoplayer.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen that back on the start screen opens.
 */
public class BackActivity extends AppCompatActivity {
}
