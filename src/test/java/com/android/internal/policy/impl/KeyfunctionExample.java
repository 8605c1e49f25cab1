/*
 * Runs Keyfunction the way a window manager would and prints what happens instead of asserting
 * anything. It prints the loaded key-map entries and, for each comma-separated key code in the
 * system property keys, whether the code was mapped and what it started. It then prints the
 * serial-number key and shows a toast with the system property message. No DeviceFiles rule is
 * applied here, so the key map and key file it reads are whatever this machine has.
 */
package com.android.internal.policy.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.VPDJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the window manager's part: creates Keyfunction, hands it the key codes of the system
 * property "keys", reads the serial-number key and shows the system property "message".
 */
@RunWith(RobolectricTestRunner.class)
public class KeyfunctionExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Keyfunction keyfunction = new Keyfunction(app);
        for (int i = 0; i < Keyfunction.getCount(); i++) {
            System.out.println("entry " + i + ": " + Keyfunction.getInfo(i));
        }

        String keys = System.getProperty("keys", "");
        for (String key : keys.split(",")) {
            // Skips the empty elements that split yields: an unset property gives "", which splits
            // to one empty string, and doubled commas give empty strings too.
            if (key.isEmpty()) {
                continue;
            }
            boolean mapped = keyfunction.iskeyfunction(Integer.parseInt(key.trim()));
            // Takes at most one intent from each of Robolectric's started-activity and
            // started-service queues, and an activity is reported ahead of a service.
            Intent activity = shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            System.out.println("key " + key + ": " + mapped + ", started "
                    + (activity != null ? "activity " + activity
                    : service != null ? "service " + service : "nothing"));
        }

        byte[] sn = new VPDJni().readSN();
        System.out.println("serial-number key: " + (sn != null ? new String(sn) : "none"));

        String message = System.getProperty("message");
        if (message != null) {
            Keyfunction.ToastUtil.showMessage(app, message);
            // The toast text can be read only after the main looper is idled, so the message
            // appears only once queued work has run.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
