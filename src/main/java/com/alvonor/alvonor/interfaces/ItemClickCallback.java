package com.alvonor.alvonor.interfaces;

/**
 * Click and long-click on an item of a list, with the list's section and the item's position.
 */
public interface ItemClickCallback<T> {
    void onItemClick(int section, int position, T item);

    boolean onItemLongClick(int section, int position, T item);
}
