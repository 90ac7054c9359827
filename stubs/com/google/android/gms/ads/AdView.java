package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** Plain stand-in for Google's ad service: a grey strip where the ad would be; it fetches nothing. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Does nothing here; Google's AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
