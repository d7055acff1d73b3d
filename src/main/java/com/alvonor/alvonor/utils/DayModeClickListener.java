/*
 * Handles the reader menu's light-mode button. It turns night mode off in the shared ReaderConfig
 * and hands that config to the menu listener. It then restyles the menu itself with black text on
 * white and shows the light button as checked. NightModeClickListener is its mirror, so both must
 * use matching drawables and colours for the toggle to stay consistent.
 */
package com.alvonor.alvonor.utils;

import android.graphics.Color;
import android.view.View;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;
import com.alvonor.alvonor.models.Reader.ReaderConfig;

public final class DayModeClickListener implements View.OnClickListener {
    final ReaderConfig config;
    final ReaderMenuListeners.MenuItemClickListener listener;
    final DropDownDialog dropDownDialog;
    final View darkButton;
    final View lightButton;
    final YeTextView firstText;
    final YeTextView secondText;
    final View background;

    /**
     * Takes the dark button before the light one, the reverse of NightModeClickListener's
     * constructor. Swapping the arguments swaps which button gets restyled.
     */
    public DayModeClickListener(final ReaderConfig config,
                                final ReaderMenuListeners.MenuItemClickListener listener,
                                final DropDownDialog dropDownDialog, final View darkButton, final View lightButton,
                                final YeTextView firstText, final YeTextView secondText,
                                final View root) {
        this.config = config;
        this.listener = listener;
        this.dropDownDialog = dropDownDialog;
        this.darkButton = darkButton;
        this.lightButton = lightButton;
        this.firstText = firstText;
        this.secondText = secondText;
        this.background = root;
    }


    @Override
    public void onClick(View v) {
        config.setNightMode(false);
        // Every reader-menu listener in this package sends code 0 and position 0. Only the object
        // argument differs: a ReaderConfig here, null for the select-all and dropdown buttons.
        listener.onMenuItemClick(0, 0, config, dropDownDialog);
        darkButton.setBackgroundResource(R.drawable.dark_btn);
        lightButton.setBackgroundResource(R.drawable.light_btn_checked);
        firstText.setTextColor(Color.BLACK);
        secondText.setTextColor(Color.BLACK);
        background.setBackgroundColor(Color.WHITE);
    }
}
