/*
 * Mutable statics shared across the app without synchronisation. The tests expect the catalog's
 * banner and interstitial image names to arrive here prefixed with BASE_URL and images/.
 */
package com.cymelix.xxvideoplayer.Utility;

/**
 * The app's global values. The catalog JSON replaces the links and images when it gives them.
 */
public class Glob {
    public static String appID = "xxvideoplayer";
    public static String acc_link = "market://search?q=pub:cymelix";
    public static String app_link = "market://details?id=com.cymelix.xxvideoplayer";
    public static String privacy_link = "";
    public static String banner_image = "";
    public static String banner_link = "";
    public static String interstitial_image = "";
    public static String interstitial_link = "";
}
