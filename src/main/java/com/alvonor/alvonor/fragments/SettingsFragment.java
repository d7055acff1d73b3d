/*
 * Shows the signed-in user's account page: email, username, subscription status with days left, a
 * notification toggle, and links to payment, feedback and logout. The user is read from
 * AccountPrefs when the view is inflated and again on every resume, so the status reflects the
 * latest stored account. A missing user at either point leads to notifySessionOut. onViewCreated
 * looks up and wires the views once, and onResume, which runs after it, decides which subscription
 * rows are visible and what they say.
 */
package com.alvonor.alvonor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.dialogs.DialogHelpers;
import com.alvonor.alvonor.helpers.ExtensionsKt;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;

public final class SettingsFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private User user;
    private YeTextView emailView;
    private YeTextView accountStatusView;
    private YeTextView usernameView;
    private YeTextView expireDateView;
    private View expireDateTitleView;
    private View expireDateDividerView;
    private Switch notifSwitch;

    private YeTextView premiumView;
    private YeTextView feedbackView;
    private View premiumDividerView;
    private YeTextView switchPremiumView;
    private View switchPremiumDividerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // The user is loaded here so onViewCreated can check it before binding any view.
        user = AccountPrefs.getUser(inflater.getContext());
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Without a user the method returns before any view is looked up or given a listener.
        if (user == null) {
            notifySessionOut();
            return;
        }

        emailView = view.findViewById(R.id.fragment_setting_email);
        expireDateView = view.findViewById(R.id.fragment_setting_expire_date);
        accountStatusView = view.findViewById(R.id.fragment_setting_acc_status);
        usernameView = view.findViewById(R.id.fragment_setting_username);
        expireDateTitleView = view.findViewById(R.id.fragment_setting_expire_date_title);
        expireDateDividerView = view.findViewById(R.id.fragment_setting_expire_date_div);
        notifSwitch = view.findViewById(R.id.fragment_setting_notif_switch);
        // The listener is attached before setChecked, so restoring the stored value also fires
        // onCheckedChanged, which writes the same value back to AccountPrefs.
        notifSwitch.setOnCheckedChangeListener(this);
        notifSwitch.setChecked(AccountPrefs.isNotificationEnabled(view.getContext()));
        view.findViewById(R.id.fragment_setting_notif).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_logout).setOnClickListener(this);
        premiumView = view.findViewById(R.id.activity_settings_premium);
        switchPremiumView = view.findViewById(R.id.activity_settings_switch_premium);
        feedbackView = view.findViewById(R.id.activity_settings_feedback);
        premiumDividerView = view.findViewById(R.id.fragment_setting_premium_div);
        switchPremiumDividerView = view.findViewById(R.id.fragment_setting_switch_premium_div);

        emailView.setText(user.getEmail());
        usernameView.setText(user.getUserName());
        premiumView.setOnClickListener(this::openPayment);

        if (getContext() != null) {
            // openFeedback passes this field to the dialog; onResume refreshes it again.
            user = AccountPrefs.getUser(getContext());
            feedbackView.setOnClickListener(this::openFeedback);
        }
    }

    private void openPayment(View view) {
        Intent intent = new Intent(getContext(), PaymentActivity.class);
        startActivity(intent);
    }

    private void openFeedback(View view) {
        DialogHelpers.AccountDialog.showFeedbackDialog(getActivity(), user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext is null once the fragment is detached, and AccountPrefs needs a context.
        if (getContext() == null) return;
        user = AccountPrefs.getUser(getContext());

        if (user == null) {
            notifySessionOut();
            return;
        }

        if (SubscriptionUtils.isSubscribed(user)) {
            String text = "";
            // Code 1 is labelled yearly, 3 monthly and 4 half yearly; any other code leaves the
            // label empty.
            switch (user.getIsSubscribe()) {
                case 1:
                    text = "Premium - Yearly";
                    break;
                case 3:
                    text = "Premium - Monthly";
                    break;
                case 4:
                    text = "Premium - Half Yearly";
                    break;
            }
            accountStatusView.setText(text);
            premiumView.setVisibility(View.GONE);
            premiumDividerView.setVisibility(View.GONE);

            // The switch-plan row shows for every subscribed code except 1, the one labelled
            // yearly.
            if (user.getIsSubscribe() != 1) {
                switchPremiumDividerView.setVisibility(View.VISIBLE);
                switchPremiumView.setVisibility(View.VISIBLE);
                switchPremiumView.setOnClickListener(this::openSubscription);
            } else {
                switchPremiumDividerView.setVisibility(View.GONE);
                switchPremiumView.setVisibility(View.GONE);
            }

            try {
                // Only the text before the first space is kept, so a date followed by a time
                // yields just the date. A null value or a failure inside describeDaysLeft is
                // logged to Crashlytics, and the row is still shown.
                String formattedDate = user.getSubscribeEndDate().split(" ")[0];
                expireDateView.setText(ExtensionsKt.describeDaysLeft(formattedDate));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            expireDateView.setVisibility(View.VISIBLE);
            expireDateDividerView.setVisibility(View.VISIBLE);
            expireDateTitleView.setVisibility(View.VISIBLE);
        } else {
            accountStatusView.setText("Free Account");
            expireDateView.setVisibility(View.GONE);
            expireDateDividerView.setVisibility(View.GONE);
            expireDateTitleView.setVisibility(View.GONE);
            switchPremiumDividerView.setVisibility(View.GONE);
            switchPremiumView.setVisibility(View.GONE);
        }

        // This runs after both branches, whatever isSubscribed returned: code 2 overrides the
        // label just set and hides the switch-plan row.
        if (user.getIsSubscribe() == 2) {
            accountStatusView.setText("Trial Account");
            switchPremiumDividerView.setVisibility(View.GONE);
            switchPremiumView.setVisibility(View.GONE);
        }
    }

    private void openSubscription(View view) {
        // Starts the same payment screen as openPayment, but through the fragment's context.
        getContext().startActivity(new Intent(getContext(), PaymentActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_setting_logout:
                notifyLogOut();
                break;
            case R.id.fragment_setting_notif:
                // Flipping the switch from its row fires onCheckedChanged, which stores the new
                // value.
                notifSwitch.setChecked(!notifSwitch.isChecked());
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The choice is stored only while the fragment is attached; a change made while detached
        // is not saved.
        if (getContext() != null) {
            AccountPrefs.setNotificationEnabled(getContext(), isChecked);
        }
    }
}
