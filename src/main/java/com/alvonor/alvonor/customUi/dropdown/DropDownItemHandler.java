package com.alvonor.alvonor.customUi.dropdown;

/**
 * Given to a drop-down item's listener so that it can close the drop-down.
 */
public interface DropDownItemHandler {
    void dismiss();
}
