package com.solravan.piano.k;

import android.content.res.Resources;

/**
 * Density conversions.
 */
public class DensityUtil {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
