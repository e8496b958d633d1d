/*
 * Backs a GridView with three parallel lists read by the same position. names sets the count, urls
 * answers getItem, and icons gives each cell's image. getView downloads that image on a new thread
 * and hands the bitmap back through a main-looper handler. The ImageView's tag holds the icon URL
 * it is meant to show, so a recycled cell and a late download can be matched to the cell's current
 * app. Since getView reads icons for every position below names.size(), a shorter icons list
 * throws IndexOutOfBoundsException.
 */
package com.cymelix.xxvideoplayer.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelix.xxvideoplayer.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The start screen's grid: one cell per app, its icon loaded from its URL and its name.
 */
public class AppList_Adapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> urls;
    private final ArrayList<String> icons;
    private final ArrayList<String> names;
    /**
     * Bitmaps are decoded on the worker thread, but views may only be touched on the main thread,
     * so results are posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AppList_Adapter(Context context, ArrayList<String> urls, ArrayList<String> icons, ArrayList<String> names) {
        this.context = context;
        this.urls = urls;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view skips inflation and keeps its old tag and bitmap until the steps
            // below replace them.
            convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.app_name)).setText(names.get(position));
        final ImageView icon = convertView.findViewById(R.id.app_icon);
        final String iconUrl = icons.get(position);
        // A cell that already shows or loads this icon keeps it: each layout pass calls getView again.
        if (iconUrl.equals(icon.getTag())) {
            return convertView;
        }
        // The tag is set before the thread starts, so if a later getView gives this same view
        // another app, the tag changes and this download's posted result is dropped.
        icon.setTag(iconUrl);
        // A grey placeholder shows until the bitmap arrives, so a reused cell never shows the
        // previous app's icon in the meantime.
        icon.setImageResource(android.R.color.darker_gray);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(iconUrl).openStream()) {
                    // decodeStream gives null for data it can't decode; that case is checked on
                    // the main thread and leaves the placeholder.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cell may have been reused for another app meanwhile.
                            if (bitmap != null && iconUrl.equals(icon.getTag())) {
                                icon.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed download is only logged. The cell keeps its placeholder, and
                    // because its tag already matches, later getView calls return early and never
                    // retry it.
                    e.printStackTrace();
                }
            }
        }).start();
        return convertView;
    }
}
