package com.alvonor.alvonor.models;

/**
 * Event that turns a feature on or off by name, e.g. ("music", true) while the player is open.
 */
public class ONOFModel {
    private String name;
    private boolean status;

    public ONOFModel(String name, boolean status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public boolean getStatus() {
        return status;
    }
}
