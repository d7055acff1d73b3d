/*
 * Groups the app's enums; PlayPauseBtnStatus holds a play/pause button's three states.
 */
package com.alvonor.alvonor.models;

public class Enums {
    public enum PlayPauseBtnStatus {
        IN_PROGRESS, IS_PLAYING, IS_PAUSE
    }
}
