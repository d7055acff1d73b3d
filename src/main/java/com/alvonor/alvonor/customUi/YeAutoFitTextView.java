/*
 * An auto-fitting text view that uses one of the app's bundled fonts. The constructors read a font
 * type from the XML attribute, store it in fontType, and then set the typeface to "fonts/" plus
 * the file name from getPath. The int setter turns attribute numbers into FontType values, and
 * getPath turns those values into asset file names. It shares the FontType enum with YeTextView.
 */
package com.alvonor.alvonor.customUi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.alvonor.alvonor.R;

import me.grantland.widget.AutofitTextView;

public class YeAutoFitTextView extends AutofitTextView {
    /**
     * Defaults to Regular, which is what the one-argument constructor loads as Regular.ttf, since
     * it has no attributes.
     */
    private YeTextView.FontType fontType = YeTextView.FontType.Regular;

    public YeAutoFitTextView(Context context) {
        super(context);
        // In the layout editor preview the asset font is not loaded, and the default typeface
        // stays.
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public YeAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YeAutoFitTextView);
            // Attribute value 4 is the default, so an unset fontType gives Regular; an XML value
            // of 1 goes to Bold and loads fonts/Bold.ttf.
            int fontType = a.getInt(R.styleable.YeAutoFitTextView_fontType, 4);
            setFontType(fontType);
            a.recycle();
        } catch (Exception e) {
            // Reached if reading the attributes throws; the font then falls back to Regular.
            setFontType(YeTextView.FontType.Regular);
        }
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public YeAutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YeAutoFitTextView, defStyle, 0);
            int fontType = a.getInt(R.styleable.YeAutoFitTextView_fontType, 4);
            setFontType(fontType);
            a.recycle();
        } catch (Exception e) {
            setFontType(YeTextView.FontType.Regular);
        }
        if (isInEditMode()) {
            return;
        }
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + getPath()));
    }

    public YeTextView.FontType getFontType() {
        return fontType;
    }

    public void setFontType(YeTextView.FontType fontType) {
        this.fontType = fontType;
    }

    // Maps the styleable attribute value to a font type; unknown values fall back to Regular.
    private void setFontType(int fontType) {
        switch (fontType) {
            case 1:
                this.fontType = YeTextView.FontType.Bold;
                break;
            case 2:
                this.fontType = YeTextView.FontType.Medium;
                break;
            case 3:
                this.fontType = YeTextView.FontType.Light;
                break;
            case 4:
                this.fontType = YeTextView.FontType.Regular;
                break;
            case 5:
                this.fontType = YeTextView.FontType.Semibold;
                break;
            default:
                this.fontType = YeTextView.FontType.Regular;
        }
    }

    private String getPath() {
        // A null type can only come from the public setter, and it still yields Regular.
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
                // The asset name is SemiBold.ttf, with a capital B, unlike the enum constant.
                return "SemiBold.ttf";
            case Regular:
                return "Regular.ttf";
            default:
                return "Regular.ttf";
        }
    }
}
