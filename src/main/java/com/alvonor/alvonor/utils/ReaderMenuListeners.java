/*
 * Declares the callback the reader-menu listeners in this package use to report changes: a code, a
 * position, an optional payload and the dropdown handler.
 */
package com.alvonor.alvonor.utils;

import com.alvonor.alvonor.customUi.dropdown.DropDownItemHandler;

public final class ReaderMenuListeners {

    public interface MenuItemClickListener {
        void onMenuItemClick(int code, int position, Object object,
                             DropDownItemHandler dropDownItemHandler);
    }
}
