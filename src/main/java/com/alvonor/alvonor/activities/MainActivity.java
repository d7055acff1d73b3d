/*
 * Hosts the signed-in home screen: a two-page pager (home at index 0, profile at index 1) that the
 * tab buttons switch by index, plus a title bar whose back and search buttons change with the
 * page. On creation it reads the stored user and sends the app to login if no valid session is
 * stored. Page changes drive the title, button visibility and tab tints through onPageSelected.
 * Back presses may first show an account dialog, then step from the profile page to home, and only
 * then leave. Session expiry, whether found at start or reported by the search screen with result
 * code 401, clears the stored user and opens login.
 */
package com.alvonor.alvonor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.adapters.pager.ReaderPagerAdapter;
import com.alvonor.alvonor.customUi.NonSwipeableViewPager;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.dialogs.DialogHelpers;
import com.alvonor.alvonor.fragments.ProfileHomeFragment;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.PrefsUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static MutableLiveData<String> pageTitleLive = new MutableLiveData<>();
    public static MutableLiveData<String> pageSubtitleLive = new MutableLiveData<>();
    public static boolean shouldShowAds = true;
    public static boolean isSessionRefreshing = false;
    private NonSwipeableViewPager homePager;
    private YeTextView titleView;
    private ImageView homeTabButton, profileTabButton;
    private ReaderPagerAdapter pagerAdapter;
    private View backButton, searchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        User user = AccountPrefs.getUser(getApplicationContext());

        // A user counts as signed in only with a non-zero id and a non-blank session id; otherwise
        // the activity finishes and returns before any view is bound.
        if (user == null || user.getId() == 0 || user.getSessionId() == null || user.getSessionId().trim().isEmpty()) {
            onSessionOut();
            return;
        }

        titleView = findViewById(R.id.activity_main_title);
        backButton = findViewById(R.id.activity_main_back_btn);
        searchButton = findViewById(R.id.activity_main_search_btn);
        homePager = findViewById(R.id.home_pager);
        homePager.addOnPageChangeListener(this);
        pagerAdapter = new ReaderPagerAdapter(getSupportFragmentManager());
        homePager.setAdapter(pagerAdapter);
        profileTabButton = findViewById(R.id.activity_main_profile);
        homeTabButton = findViewById(R.id.activity_main_home_tab);

        homeTabButton.setOnClickListener(this);
        profileTabButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean openPlaylist = intent.getBooleanExtra("Playlist", false);

        // A payment result rebuilds the whole activity, but the playlist handling below still runs
        // on this instance.
        if (intent.getBooleanExtra("Payment", false)) {
            recreate();
        }
        // Opening the playlist selects the profile page, then moves that page's inner pager to its
        // third tab if that pager already exists.
        if (openPlaylist) {
            homePager.setCurrentItem(1);
            ProfileHomeFragment myLibraryFragment = (ProfileHomeFragment) pagerAdapter.fragments[1];
            if (myLibraryFragment.pager != null) {
                myLibraryFragment.pager.setCurrentItem(2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after finish(), for example just after onSessionOut, are ignored.
        if (isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case R.id.activity_main_back_btn:
                onBackPressed();
                break;
            case R.id.activity_main_home_tab:
                homePager.setCurrentItem(0);
                break;
            case R.id.activity_main_profile:
                homePager.setCurrentItem(1);
                break;
            case R.id.activity_main_search_btn:
                // Started for a result so that onActivityResult can see a 401 from the search
                // screen.
                AppUtils.launchActivityForResult(MainActivity.this, SearchActivity.class);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen opened from here (search) ends with 401 when the server rejected the session;
        // a fragment's screen has already ended it through the fragment.
        if (resultCode == 401 && !isFinishing()) onSessionOut();
    }

    @Override
    public void onLogOut() {
        AccountPrefs.clearUser(getApplicationContext());
        AppUtils.openActivity(this, LoginActivity.class, true);
    }

    @Override
    public void onSessionOut() {
        // Unlike onLogOut, this passes is_session_expire=true to the login screen and finishes
        // itself.
        AccountPrefs.clearUser(getApplicationContext());

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_session_expire", true);

        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }



    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Skips UI updates once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Page 0 is Home. INVISIBLE keeps each hidden button's space in the layout. The active tab
        // is tinted colorPrimaryDark and the other dark gray; any other index is treated as the
        // profile page.
        if (i == 0) {
            titleView.setText("Home");
            backButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            homeTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            profileTabButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        } else {
            titleView.setText("Profile");
            backButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
            profileTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            homeTabButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onBackPressed() {
        User userData = AccountPrefs.getUser(getApplicationContext());
        if (userData != null) {
            Context context = MainActivity.this;
            // A stored status of "done" turns the periodic account prompt off for good.
            String status = context.getSharedPreferences("Feedback", Context.MODE_PRIVATE).getString("status", "");
            boolean isTimeToShow = false;
            // Show the prompt only while it is not done and at least two days lie between the stored time and today
            if (!"done".equals(status == null ? "" : status)) {
                // Both dates are cut to midnight, so whole calendar days are counted. A prompt
                // stored two days ago gives dayCount 2 and shows the dialog, while one stored
                // yesterday gives 1 and does not. Math.abs also lets a stored time two or more
                // days in the future trigger it.
                DateTime old = new DateTime(DialogHelpers.accountDialog.getLastPromptTime(context)).withTime(0, 0, 0, 0);
                DateTime now = DateTime.now().withTime(0, 0, 0, 0);
                int dayCount = Days.daysBetween(old, now).getDays();
                isTimeToShow = Math.abs(dayCount) >= 2;
            }
            // Showing the dialog uses up this back press, so no navigation happens.
            if (isTimeToShow) {
                DialogHelpers.accountDialog.showAccountDialog(MainActivity.this, userData);
            } else if (!pagerAdapter.isSecondFragmentReady()) {
                if (homePager.getCurrentItem() > 0) {
                    homePager.setCurrentItem(0);
                } else {
                    super.onBackPressed();
                }
            }
        } else if (!pagerAdapter.isSecondFragmentReady()) {
            if (homePager.getCurrentItem() > 0) {
                homePager.setCurrentItem(0);
            } else {
                super.onBackPressed();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the download flag kept in preferences when the activity is destroyed.
        PrefsUtils.Companion.setDownload(this, false);
    }



}
