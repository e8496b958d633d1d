package com.cymelix.xxvideoplayer.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen that a long press on the start screen's unlock image opens.
 */
public class MainsplshActivity extends AppCompatActivity {
}
