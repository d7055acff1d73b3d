/*
 * Drives MainActivity with a user stored through the API: switching tabs, opening search, the back
 * press that can show an account prompt, and the settings page of the Profile tab. Each test
 * starts the test server, logs in, then builds the screen, so it opens as a logged-in user.
 * Settings values are read only after waiting for the fragment's views to exist.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.SearchActivity;
import com.alvonor.alvonor.dialogs.DialogHelpers;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Tabs and search, back press and its account prompt, profile pages and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the text of a view by id on the main screen; the view must be present and must be a
     * TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSearchAndBack() throws Exception {
        Screens.logIn(app, "free.reader@example.com");
        // Sets the first launch three days back (now minus 259,200,000 ms), which makes the prompt
        // due on the first back press.
        DialogHelpers.AccountDialog.setFirstLaunchTime(app, System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.activity_main_profile).performClick();
        assertEquals("Profile", text(main, R.id.activity_main_title));
        // The Profile tab shows a back button and hides search with INVISIBLE, which keeps the
        // button's layout space.
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_back_btn).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_main_search_btn).getVisibility());
        main.findViewById(R.id.activity_main_home_tab).performClick();
        assertEquals("Home", text(main, R.id.activity_main_title));

        main.findViewById(R.id.activity_main_search_btn).performClick();
        // Screens.started takes the SearchActivity intent off the queue, so it is not read again
        // later.
        assertEquals(SearchActivity.class.getName(), Screens.started(main).getComponent().getClassName());

        // Due prompt: the first back shows it, the next back is not caught by it again.
        main.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(main.isFinishing());
        // The prompt's second button closes it; the back press that follows then finishes the
        // screen.
        prompt.findViewById(R.id.dialog_two_btn_2).performClick();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowPlanAndNotificationChoice() throws Exception {
        User user = Screens.logIn(app, "free.reader@example.com");
        // Subscribing through the API and saving the returned user lets the settings page read the
        // subscribed state.
        user = RetrofitClient.getInstance().api.subscribeUser(String.valueOf(user.getId()), user.getSessionId(),
                "1", "receipt-1", "razorpay").execute().body().getData();
        AccountPrefs.saveUser(app, user);
        // Notifications start off so the tap below can be seen turning them on.
        AccountPrefs.setNotificationEnabled(app, false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_profile).performClick();
        // The settings views exist only once the Profile page is built; waitFor moves the looper
        // until then.
        Screens.waitFor(() -> main.findViewById(R.id.fragment_setting_acc_status) != null);

        assertEquals("free.reader@example.com", text(main, R.id.fragment_setting_email));
        assertEquals("Premium - Monthly", text(main, R.id.fragment_setting_acc_status));
        // Accepts 28 to 31 days, so a month of any length passes: "30 days left" matches, "27 days
        // left" does not.
        assertTrue(text(main, R.id.fragment_setting_expire_date).matches("(2[89]|3[01]) days left"));
        Switch notif = main.findViewById(R.id.fragment_setting_notif_switch);
        assertFalse(notif.isChecked());
        // Tapping the row, not the switch itself, flips both the switch and the stored preference.
        main.findViewById(R.id.fragment_setting_notif).performClick();
        assertTrue(notif.isChecked());
        assertTrue(AccountPrefs.isNotificationEnabled(app));
    }
}
