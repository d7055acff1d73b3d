/*
 * Event carrying one playback speed value, read through getSpeed.
 */
package com.alvonor.alvonor.models.events;

public class PlaybackSpeedEvent {
    private float speed;

    public PlaybackSpeedEvent(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }
}
