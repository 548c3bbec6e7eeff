/*
 * Stand-in for the ad network's banner view, which is not here: a plain text banner that
 * com.pribetro.core.Utils.updateAd shows, with the location the ad is for, or hides. Layouts
 * declare it as <standin.AdBanner android:id="@+id/ad_banner" .../>.
 */
package standin;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdBanner extends TextView {
    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
    }

    /** Shows an ad, for the location when there is one. */
    public void show(Location location) {
        setText(location == null ? "Advertisement"
                : "Advertisement near " + location.getLatitude() + ", " + location.getLongitude());
        setVisibility(View.VISIBLE);
    }
}
