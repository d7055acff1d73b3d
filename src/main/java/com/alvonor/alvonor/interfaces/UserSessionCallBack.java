package com.alvonor.alvonor.interfaces;

/**
 * Implemented by the screen that can end the session: a server 401 calls onSessionOut, the
 * user's logout calls onLogOut.
 */
public interface UserSessionCallBack {
    void onSessionOut();

    void onLogOut();
}
