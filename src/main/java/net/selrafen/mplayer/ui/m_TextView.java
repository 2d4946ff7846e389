/*
 * A TextView that applies a custom font from its XML attributes through CustomFontHelper whenever
 * it is built with an AttributeSet.
 */
package net.selrafen.mplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import net.selrafen.mplayer.utils.CustomFontHelper;

public class m_TextView extends TextView
{
    /**
     * This constructor never calls CustomFontHelper, so views created in code this way keep the
     * default typeface.
     */
    public m_TextView(Context context)
    {
        super(context);
    }

    public m_TextView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        CustomFontHelper.setCustomFont(this, context, attr);
    }

    public m_TextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }


}
