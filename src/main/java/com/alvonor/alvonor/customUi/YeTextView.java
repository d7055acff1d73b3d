/*
 * An HTML-capable text view that loads one of the app's bundled fonts. As in YeAutoFitTextView,
 * the constructors read the fontType attribute, keep it in fontType, and set the typeface to
 * "fonts/" plus the name returned by getPath. The setText override then decides on each call
 * whether the text goes to setHtml or to the plain TextView path.
 */
package com.alvonor.alvonor.customUi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.Reader.HtmlTextView;

public class YeTextView extends HtmlTextView {
    /**
     * Regular by default; the one-argument constructor has no attributes, so it loads Regular.ttf.
     */
    private FontType fontType = FontType.Regular;

    public YeTextView(Context context) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public YeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YeTextView);
            // A missing attribute reads as 4, which the int setter maps to Regular; a value of 3
            // would give Light and fonts/Light.ttf.
            int fontType = a.getInt(R.styleable.YeTextView_fontType, 4);
            setFontType(fontType);
            a.recycle();
        } catch (Exception e) {
            // Used when reading the attributes throws.
            setFontType(FontType.Regular);
        }
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public YeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YeTextView, defStyle, 0);
            int fontType = a.getInt(R.styleable.YeTextView_fontType, 4);
            setFontType(fontType);
            a.recycle();
        } catch (Exception e) {
            setFontType(FontType.Regular);
        }
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public FontType getFontType() {
        return fontType;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    // Maps the styleable attribute value to a font type; unknown values fall back to Regular.
    private void setFontType(int fontType) {
        switch (fontType) {
            case 1:
                this.fontType = FontType.Bold;
                break;
            case 2:
                this.fontType = FontType.Medium;
                break;
            case 3:
                this.fontType = FontType.Light;
                break;
            case 4:
                this.fontType = FontType.Regular;
                break;
            case 5:
                this.fontType = FontType.Semibold;
                break;
            default:
                this.fontType = FontType.Regular;
        }
    }

    private String getPath() {
        // Null can only come from the public setter, and it is treated as Regular.
        if (fontType == null) {
            return "Regular.ttf";
        }
        switch (fontType) {
            case Bold:
                return "Bold.ttf";
            case Medium:
                return "Medium.ttf";
            case Light:
                return "Light.ttf";
            case Semibold:
                return "SemiBold.ttf";
            case Regular:
                return "Regular.ttf";
            default:
                return "Regular.ttf";
        }
    }

    // Text that looks like markup is rendered as HTML.
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Both characters anywhere in the text trigger the HTML path, so plain text like "a < b >
        // c" also goes to setHtml, which does not receive the buffer type; null becomes an empty
        // string.
        if (text != null)
            if (text.toString().contains("<") && text.toString().contains(">"))
                super.setHtml(text.toString());
            else
                super.setText(text, type);
        else
            super.setText("", type);
    }

    /**
     * Declaration order does not match the attribute numbers (Bold 1, Medium 2, Light 3, Regular
     * 4, Semibold 5), so the int setter maps them with a switch rather than by ordinal;
     * YeAutoFitTextView uses this enum too.
     */
    public enum FontType {
        Bold,
        Light,
        Regular,
        Semibold, Medium
    }
}
