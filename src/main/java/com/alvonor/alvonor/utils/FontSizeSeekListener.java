/*
 * Turns seek bar progress into a reader font size and pushes the updated ReaderConfig to the menu
 * listener on every change. Programmatic changes count too, since fromUser is ignored. Touch start
 * and stop need no handling.
 */
package com.alvonor.alvonor.utils;

import android.widget.SeekBar;

import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;
import com.alvonor.alvonor.models.Reader.ReaderConfig;

public final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ReaderConfig config;
    final ReaderMenuListeners.MenuItemClickListener listener;
    final DropDownDialog dropDownDialog;

    public FontSizeSeekListener(ReaderConfig config,
                                ReaderMenuListeners.MenuItemClickListener listener,
                                DropDownDialog dropDownDialog) {
        this.config = config;
        this.listener = listener;
        this.dropDownDialog = dropDownDialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is offset by 12, so progress 0 gives size 12 and progress 10 gives 22. The
        // bar's maximum therefore sets the largest font size.
        config.setFontSize(12 + progress);
        listener.onMenuItemClick(0, 0, config, dropDownDialog);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
