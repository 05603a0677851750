/*
 * Converts a pixel count to density-independent units, rounding to nearest: with density 2.0, 33
 * px gives (int)(16.5 + 0.5) = 17.
 */
package com.elvator.common;

import android.content.Context;

public class DensityUtil
{

    public static int pxToDp(Context context, int px)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
   
}
