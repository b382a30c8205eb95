/*
 * Runs one booking through the real form from the command line, using the test helper to type and
 * submit, and prints the last toast as the outcome.
 */
package com.cyvino;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on this machine: DashboardActivity under Robolectric, booking with the server at
 * -Dcyvino.api.url. -Dbooking="name|email|phone|date|time|message" is typed into the form and submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDashboard {
    @Test
    public void start() throws InterruptedException {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A missing booking property splits to one empty value, so the name check fails; a limit
        // of 6 caps the values at six.
        DashboardActivityTest.submitForm(activity, System.getProperty("booking", "").split("\\|", 6));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
