/*
 * Checks under Robolectric that AccountPrefs stores a User in shared preferences without the email
 * in plain text, reads every set field back, and that after clearUser getUser returns null.
 */
package com.alvonor.alvonor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.alvonor.alvonor.models.api.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPrefsTest {

    @Test
    public void userIsStoredEncryptedReadBackAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setId(7);
        user.setEmail("reader@example.com");
        user.setSessionId("session-7");
        user.setIsSubscribe(3);

        AccountPrefs.saveUser(app, user);

        // Takes the first value in that preferences file, so the check only holds if saveUser
        // writes the user there and that entry is the only one (or comes first).
        String stored = app.getSharedPreferences("com.sampleauthor.app.pref", 0).getAll().values().iterator().next().toString();
        assertFalse(stored.contains("reader@example.com"));
        User back = AccountPrefs.getUser(app);
        assertEquals(7, back.getId());
        assertEquals("reader@example.com", back.getEmail());
        assertEquals("session-7", back.getSessionId());
        assertEquals(3, back.getIsSubscribe());

        AccountPrefs.clearUser(app);
        // The cleared state must read as null, not as an empty User.
        assertNull(AccountPrefs.getUser(app));
    }
}
