/*
 * Called from custom TextView constructors with their XML attributes: reads customFont from the
 * m_TextView styleable and, when it is set, loads that asset as the view's typeface.
 */
package net.selrafen.mplayer.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import net.selrafen.mplayer.R;

/**
 * Applies the font named by a view's customFont attribute, loaded from assets/fonts/.
 */
public class CustomFontHelper {

    /**
     * A view without the attribute, or naming a font the assets lack, keeps its typeface.
     */
    public static void setCustomFont(TextView textview, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.m_TextView);
        String font = a.getString(R.styleable.m_TextView_customFont);
        // Recycled right after the string is read, since a TypedArray must be recycled once it is
        // no longer used.
        a.recycle();
        if (font == null) {
            return;
        }
        // createFromAsset throws a RuntimeException for a missing or unreadable file; catching it
        // logs the name instead of failing the view's inflation.
        try {
            textview.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font));
        } catch (RuntimeException e) {
            Log.e("MMP3", "Font not found: " + font);
        }
    }
}
