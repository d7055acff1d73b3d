/*
 * Draws a filled circle as a list bullet in a paragraph's leading margin, and reserves a margin of
 * twice the radius plus the gap. The bullet is drawn only on the line where the span starts.
 * Hardware-accelerated canvases get a cached path at 1.2 times the radius; other canvases get
 * drawCircle at the plain radius. The paint's style is restored after drawing, and its color too
 * when useColor is set; neither constructor sets useColor.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

@SuppressWarnings("deprecation")
public final class CircleBulletSpan implements LeadingMarginSpan {
    /**
     * Created lazily on the first hardware-accelerated draw and kept for the life of this span
     * instance.
     */
    private Path circlePath;
    private final int gapWidth;
    private final int radius;
    private final int color;
    private final boolean useColor;
    
    /**
     * Defaults: radius 4 and gap 2, which gives a 10 px margin.
     */
    public CircleBulletSpan() {
        this.gapWidth = 2;
        this.radius = 4;
        this.useColor = false;
        this.color = 0;
    }
    
    public CircleBulletSpan(final int radius, final int gapWidth) {
        this.gapWidth = gapWidth;
        this.radius = radius;
        this.useColor = false;
        this.color = 0;
    }
    
    @Override
    public final int getLeadingMargin(final boolean first) {
        // The same width for the first and later lines; e.g. radius 4 and gap 2 give 10.
        return 2 * this.radius + this.gapWidth;
    }
    
    @Override
    public final void drawLeadingMargin(final Canvas c, final Paint p, final int x, final int dir,
                                        final int top, final int baseline, final int bottom,
                                        final CharSequence text, final int start, final int end,
                                        final boolean first, final Layout layout) {

        // Continuation lines of the same paragraph get the margin but no bullet. The cast requires
        // text to be Spanned.
        if (((Spanned) text).getSpanStart(this) == start) {
            final Paint.Style style = p.getStyle();
            int oldColor = 0;
            if (this.useColor) {
                oldColor = p.getColor();
                p.setColor(this.color);
            }
            p.setStyle(Paint.Style.FILL);
            if (c.isHardwareAccelerated()) {
                // Each span builds its path once, at 1.2 times its own radius, and reuses it after
                // that.
                if (circlePath == null) {
                    (circlePath = new Path()).addCircle(0.0f, 0.0f, 1.2f * this.radius, Path.Direction.CW);
                }
                c.save();
                // dir is -1 for right-to-left text, so the centre moves toward the text from x.
                // With x 0, dir 1 and radius 4, the centre sits at 5.8, vertically halfway between
                // top and bottom.
                c.translate(x + dir * (this.radius * 1.2f + 1.0f), (bottom + top) / 2.0f);
                c.drawPath(circlePath, p);
                c.restore();
            } else {
                // With radius 4 the centre is at x + 5 in the text direction.
                c.drawCircle(x + dir * (this.radius + 1), (bottom + top) / 2.0f, this.radius, p);
            }
            if (this.useColor) {
                p.setColor(oldColor);
            }
            // The paint is shared with the rest of the layout drawing, so its style is put back.
            p.setStyle(style);
        }
    }
}
