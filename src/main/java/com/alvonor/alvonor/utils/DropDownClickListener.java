/*
 * On each click, passes code 0, position 0 and a null payload to the reader menu listener along
 * with the dropdown dialog. SelectAllClickListener sends the same arguments, so the receiver
 * cannot tell the two apart by code, position or object.
 */
package com.alvonor.alvonor.utils;

import android.view.View;

import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;

public final class DropDownClickListener implements View.OnClickListener {

    final ReaderMenuListeners.MenuItemClickListener listener;
    final DropDownDialog dropDownDialog;

    public DropDownClickListener(final ReaderMenuListeners.MenuItemClickListener listener,
                                 final DropDownDialog dropDownDialog) {
        this.listener = listener;
        this.dropDownDialog = dropDownDialog;
    }

    @Override
    public void onClick(View v) {
        listener.onMenuItemClick(0, 0, null, dropDownDialog);
    }
}
