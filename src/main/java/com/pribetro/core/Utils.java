package com.pribetro.core;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.pribetro.R;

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
}
