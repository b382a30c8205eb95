/*
 * Drives DashboardActivity under Robolectric against a MockWebServer, covering validation, the
 * network check, both pickers, a booking's request body, the rating prompt and failure toasts.
 * Each test starts its own server and points the API property at it before the activity is built.
 * Answers arrive through callbacks posted to the main looper, so tests idle that looper to let
 * them run; submitForm does this in a loop until the progress dialog closes, and StartDashboard
 * reuses it.
 */
package com.cyvino;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import com.cyvino.fragments.MakeAnAppointmentFrag;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.net.URLDecoder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Form fields in the order the form validates them; FORM and the message list in
     * reportsTheFirstBlankFieldAndFocusesIt share this order.
     */
    private static final int[] FIELDS = {R.id.edt_App_Name, R.id.edt_App_Email, R.id.edt_App_PhoneNumber,
            R.id.edt_App_Date, R.id.edt_App_Time, R.id.edt_App_message};
    /**
     * The name keeps its outer spaces to show they are sent unchanged; the date and time match
     * what the pickers write for January 5 2027 and 9:05.
     */
    private static final String[] FORM = {" Ann ", "ann@example.com", "555 0100", "5-1-2027", "09:05", "Hello"};

    private final MockWebServer server = new MockWebServer();
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // server.url("/") ends in a slash, which the Retrofit base URL needs.
        System.setProperty("cyvino.api.url", server.url("/").toString());
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Submits the form and waits until the answer has closed the progress dialog, if one opened. */
    static Dialog submitForm(DashboardActivity activity, String... form) throws InterruptedException {
        // Fills only as many fields as values are given, in FIELDS order, and leaves the rest as
        // they were.
        for (int i = 0; i < form.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(form[i]);
        }
        activity.findViewById(R.id.btn_AppointmentSubmit).performClick();
        // If the click opened no dialog, this is the last one shown before, which is null in a
        // fresh test.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Polls up to 500 times at 10 ms, about five seconds; each idle runs callbacks the HTTP
        // thread has posted, and the loop stops once the dialog is closed.
        for (int i = 0; i < 500 && loading != null && loading.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return loading;
    }

    private boolean isRated() {
        return ApiServiceFactory.getRateingPreferences(activity).getBoolean("appIsRated", false);
    }

    @Test
    public void opensOnTheFormWithItsMenu() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MakeAnAppointmentFrag);
        assertEquals(R.id.action_make_appointment, shadowOf(activity).getOptionsMenu().getItem(0).getItemId());
    }

    @Test
    public void reportsTheFirstBlankFieldAndFocusesIt() {
        int[] messages = {R.string.str_name_required, R.string.str_email_required, R.string.str_phoneno_required,
                R.string.str_date_required, R.string.str_time_required, R.string.str_msg_required};
        // Each pass leaves every earlier field valid and puts only spaces in field i, so field i
        // is the first blank one; on the first pass every later field is still empty.
        for (int i = 0; i < FIELDS.length; i++) {
            field(FIELDS[i]).setText("  ");
            activity.findViewById(R.id.btn_AppointmentSubmit).performClick();
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(field(FIELDS[i]).isFocused());
            field(FIELDS[i]).setText(FORM[i]);
        }
        // No failed validation may reach the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void withoutNetworkSendsNothing() throws Exception {
        // With no active network, isNetworkAvailable gives false, so no progress dialog opens and
        // submitForm returns null.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(submitForm(activity, FORM));
        assertEquals(activity.getString(R.string.msg_connect_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void datePickerFillsTheDate() {
        field(R.id.edt_App_Date).performClick();
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month here counts from 0, so 0 is January and the field reads 5-1-2027, day first
        // with no padding.
        picker.onDayOfMonthSelected(2027, 0, 5);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        assertEquals("5-1-2027", field(R.id.edt_App_Date).getText().toString());
    }

    @Test
    public void timePickerFillsTheTime() {
        field(R.id.edt_App_Time).performClick();
        shadowOf(getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("Timepickerdialog");
        RadialPickerLayout clock = picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker);
        // Hour and minute are written with two digits each, so 9:05 becomes 09:05.
        clock.setTime(new Timepoint(9, 5));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        assertEquals("09:05", field(R.id.edt_App_Time).getText().toString());
    }

    @Test
    public void bookingSendsTheFormAndShowsAFreshOne() throws Exception {
        // success given as the number 1 counts as a booked appointment.
        server.enqueue(new MockResponse().setBody("{\"success\":1}"));
        ProgressDialog loading = (ProgressDialog) submitForm(activity, FORM);
        assertFalse(loading.isShowing());
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        // The decoded body shows the fixed tag MakeApp first and the name sent with its spaces.
        assertEquals("tag=MakeApp&name= Ann &email=ann@example.com&phone=555 0100&date=5-1-2027&time=09:05&message=Hello",
                URLDecoder.decode(server.takeRequest().getBody().readUtf8(), "UTF-8"));
        assertEquals("Appointment Sucess", ShadowToast.getTextOfLatestToast());
        // The fresh form arrives by a fragment transaction posted to the main looper, so idling is
        // needed before the name field reads empty.
        shadowOf(getMainLooper()).idle();
        assertEquals("", field(R.id.edt_App_Name).getText().toString());
    }

    @Test
    public void asksToRateAfterEachBookingUntilRated() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":1}"));
        submitForm(activity, FORM);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rate later stores nothing, so the next booking asks again.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertFalse(isRated());

        server.enqueue(new MockResponse().setBody("{\"success\":1}"));
        submitForm(activity, FORM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(isRated());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyvino", store.getDataString());

        server.enqueue(new MockResponse().setBody("{\"success\":1}"));
        Dialog loading = submitForm(activity, FORM);
        // Once rated, the progress dialog is still the latest dialog, so no prompt followed the
        // third booking.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedBookingsAreReported() throws Exception {
        // A body that is not JSON makes the toast carry the JSON parser's own message.
        server.enqueue(new MockResponse().setBody("Internal error"));
        submitForm(activity, FORM);
        assertEquals("Value Internal of type java.lang.String cannot be converted to JSONObject", ShadowToast.getTextOfLatestToast());

        // success as the string "1" is not accepted and reports a failed booking.
        server.enqueue(new MockResponse().setBody("{\"success\":\"1\"}"));
        submitForm(activity, FORM);
        assertEquals("Appointment Failed", ShadowToast.getTextOfLatestToast());
        server.shutdown();
        // With the server down the request cannot connect, yet the dialog still closes.
        assertFalse(submitForm(activity, FORM).isShowing());
        // One toast per booking attempt, three in all.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Appointment Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonPressReachesTheDashboardOnlyWhileAttached() {
        MakeAnAppointmentFrag form = (MakeAnAppointmentFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Uri uri = Uri.parse("https://example.com/");
        // While the form is attached, its button press reaches the activity, which starts a
        // viewing activity for the Uri.
        form.onButtonPressed(uri);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());
        // Replacing the form detaches this instance, after which its button press starts nothing.
        activity.updateDisplay(0);
        shadowOf(getMainLooper()).idle();
        form.onButtonPressed(uri);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
