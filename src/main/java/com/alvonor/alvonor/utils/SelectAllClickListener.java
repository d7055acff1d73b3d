/*
 * On each click, sends the reader menu listener code 0, position 0 and a null payload with the
 * dropdown dialog. These arguments match DropDownClickListener's exactly, so any difference in
 * handling must come from the listener or dialog instance supplied.
 */
package com.alvonor.alvonor.utils;

import android.view.View;

import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;

public final class SelectAllClickListener implements View.OnClickListener {
    final ReaderMenuListeners.MenuItemClickListener listener;
    final DropDownDialog dropDownDialog;

    public SelectAllClickListener(final ReaderMenuListeners.MenuItemClickListener listener,
                                 final DropDownDialog dropDownDialog) {
        this.listener = listener;
        this.dropDownDialog = dropDownDialog;
    }

    @Override
    public void onClick(View v) {
        listener.onMenuItemClick(0, 0, null, dropDownDialog);

    }
}
