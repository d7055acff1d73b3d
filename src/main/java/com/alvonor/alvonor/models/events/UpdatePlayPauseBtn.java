/*
 * Carries a single play/pause button status value; the constructor sets it and setStatus can
 * replace it afterwards.
 */
package com.alvonor.alvonor.models.events;

import com.alvonor.alvonor.models.Enums;

public class UpdatePlayPauseBtn {

    /**
     * Package-visible, so other classes in models.events can read it without the getter.
     */
    Enums.PlayPauseBtnStatus status;

    public UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus status) {
        this.status = status;
    }

    public Enums.PlayPauseBtnStatus getStatus() {
        return status;
    }

    public void setStatus(Enums.PlayPauseBtnStatus status) {
        this.status = status;
    }
}
