/*
 * Mirror of the light-mode handler. It switches ReaderConfig to night mode and notifies the menu
 * listener with the updated config. It then repaints the menu with the dark button checked, white
 * text and a near-black background. Its constructor takes the light button before the dark one,
 * the reverse of DayModeClickListener, so arguments must be matched by role.
 */
package com.alvonor.alvonor.utils;

import android.graphics.Color;
import android.view.View;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;
import com.alvonor.alvonor.models.Reader.ReaderConfig;

public final class NightModeClickListener implements View.OnClickListener {
    final ReaderConfig config;
    final ReaderMenuListeners.MenuItemClickListener listener;
    final DropDownDialog dropDownDialog;
    final View lightButton;
    final View darkButton;
    final YeTextView firstText;
    final YeTextView secondText;
    final View background;

    public NightModeClickListener(final ReaderConfig config,
                                  final ReaderMenuListeners.MenuItemClickListener listener,
                                  final DropDownDialog dropDownDialog, final View lightButton, final View darkButton,
                                  final YeTextView firstText, final YeTextView secondText, final View root) {
        this.config = config;
        this.listener = listener;
        this.dropDownDialog = dropDownDialog;
        this.lightButton = lightButton;
        this.darkButton = darkButton;
        this.firstText = firstText;
        this.secondText = secondText;
        this.background = root;
    }

    @Override
    public void onClick(View v) {
        // The config changes before the listener is called, so the listener already sees night
        // mode on.
        config.setNightMode(true);
        listener.onMenuItemClick(0, 0, config, dropDownDialog);
        lightButton.setBackgroundResource(R.drawable.light_btn);
        darkButton.setBackgroundResource(R.drawable.dark_btn_checked);

        this.firstText.setTextColor(Color.WHITE);
        this.secondText.setTextColor(Color.WHITE);
        background.setBackgroundColor(Color.parseColor("#1f1f1f"));

    }
}
