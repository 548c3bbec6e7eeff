package com.pribetro.core;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pribetro.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import standin.AdBanner;

public class Utils {

    /**
     * Shows the activity's ad banner for the location, or hides it.
     */
    public static void updateAd(Activity activity, Location location, boolean show) {
        View banner = activity.findViewById(R.id.ad_banner);
        if (banner instanceof AdBanner) {
            if (show) {
                ((AdBanner) banner).show(location);
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the list a centered empty view, in the list's place, showing the text that type picks
     * from empty_list_texts.
     */
    public static void setEmptyView(Activity activity, ListView list, int type) {
        TextView empty = new TextView(activity);
        empty.setText(activity.getResources().getStringArray(R.array.empty_list_texts)[type]);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.addView(empty, parent.indexOfChild(list) + 1, list.getLayoutParams());
        list.setEmptyView(empty);
    }

    /** The image at url as a Bitmap, or null when it can't be had. */
    public static Object loadPreview(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
