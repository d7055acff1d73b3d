/*
 * Decides from the user's subscription value whether they count as subscribed: values 1, 3 and 4
 * do, while a null user, 0, 2 and any other value do not.
 */
package com.alvonor.alvonor.helpers;

import com.alvonor.alvonor.models.api.User;

public final class SubscriptionUtils {

    public static boolean isSubscribed(User user) {

        if (user == null) {
            return false;
        }

        switch (user.getIsSubscribe()) {

            case 1:
            case 3:
            case 4:
                return true;

            case 2:
            case 0:
            default:
                return false;
        }
    }
}
