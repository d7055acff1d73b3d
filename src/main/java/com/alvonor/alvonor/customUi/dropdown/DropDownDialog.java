/*
 * Builds a PopupWindow from a DropDownBuilder. The constructor inflates the builder's layout at
 * once and applies its modal, outside-touch, clipping, shadow and dismiss settings to the popup.
 * show anchors the popup under the builder's anchor view, and dismiss closes it. getItem finds
 * views in the inflated content, so callers can attach listeners to them.
 */
package com.alvonor.alvonor.customUi.dropdown;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * A small menu shown in a popup next to an anchor view, with the content of a layout.
 */
public final class DropDownDialog implements DropDownItemHandler {
    public View contentView;
    private final DropDownBuilder builder;
    private final PopupWindow popupWindow;

    private DropDownDialog(DropDownBuilder builder) {
        this.builder = builder;
        // The throwaway FrameLayout lets the layout's root params resolve without attaching the
        // view; layoutRes must be set before build(), since it is inflated here.
        this.contentView = LayoutInflater.from(builder.context)
                .inflate(builder.layoutRes, new FrameLayout(builder.context), false);
        // Sized to its content; the last argument makes the popup focusable when modal.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.modal);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.clickOnOutside || builder.dismissOnOutsideTouch);
        popupWindow.setClippingEnabled(builder.clipToWindow);
        if (builder.hasShadow) {
            // setElevation takes pixels, so this is 8 px whatever the screen density.
            popupWindow.setElevation(8);
        }
        popupWindow.setOnDismissListener(builder.dismissListener);
    }

    /** The view with this id inside the content. */
    public View getItem(int id) {
        return contentView.findViewById(id);
    }

    /** Shows the content below the anchor (the callers ask for Gravity.BOTTOM). */
    public void show() {
        // anchorView is read here, not in build(), so it can still be set on the builder after
        // building.
        popupWindow.showAsDropDown(builder.anchorView);
    }

    @Override
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Settings of a drop-down; build() makes it.
     */
    public static final class DropDownBuilder {
        public final Context context;
        public View anchorView;
        public View scrollView;
        public String text;
        public boolean showFullAnchor;
        public boolean hasArrow;
        public boolean showArrow;
        public boolean animated;
        public int gravity = Gravity.BOTTOM;
        public boolean clipToWindow;
        public boolean modal;
        public float fullAnchorMargin;
        public boolean clickOnOutside;
        public boolean dismissOnOutsideTouch;
        public boolean dismissOnInsideTouch;
        public boolean transparentOverlay;
        public boolean hasShadow;
        public PopupWindow.OnDismissListener dismissListener;
        /**
         * Package-private; set through setContentView or its alias setContentLayout.
         */
        int layoutRes;

        public DropDownBuilder(Context context) {
            this.context = context;
        }

        public DropDownBuilder setContentView(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public DropDownBuilder setContentLayout(int layoutRes) {
            return setContentView(layoutRes);
        }

        public DropDownDialog build() {
            return new DropDownDialog(this);
        }
    }
}
