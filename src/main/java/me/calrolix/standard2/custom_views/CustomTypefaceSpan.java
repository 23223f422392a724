package me.calrolix.standard2.custom_views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface, e.g. one of the app's Quicksand faces, which
 * TypefaceSpan cannot take on older platforms since it only accepts a family name.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(final Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(final TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
