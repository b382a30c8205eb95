/*
 * Hosts the appointment form in R.id.container and serves as its interaction listener, opening any
 * Uri it is handed in a viewing activity. showrateme asks for a store rating unless told the app
 * is already rated; choosing to rate stores the flag in the rating preferences before opening the
 * store page, while choosing later stores nothing, so the question comes back.
 */
package com.cyvino;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyvino.fragments.MakeAnAppointmentFrag;

public class DashboardActivity extends FragmentActivity implements MakeAnAppointmentFrag.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Only on first creation; after recreation the fragment manager restores the existing
        // form, and adding another here would stack a second one.
        if (savedInstanceState == null) {
            updateDisplay(0);
        }
    }

    /**
     * Shows the screen for the position in the container. 0 is the appointment form, always a new
     * one, so a booked form comes back empty.
     */
    public void updateDisplay(int position) {
        if (position == 0) {
            // replace removes whatever form is in the container, so the old form is detached and a
            // fresh empty one takes its place.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MakeAnAppointmentFrag.newInstance(null, null))
                    .commit();
        }
    }

    public void showrateme(boolean isAppRated) {
        if (!isAppRated) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.str_rate_message)
                    .setPositiveButton(R.string.str_rate_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is written before the store opens, so it is kept even if
                            // leaving the app interrupts anything after this.
                            ApiServiceFactory.getRateingPreferences(DashboardActivity.this).edit().putBoolean("appIsRated", true).apply();
                            onFragmentInteraction(Uri.parse("market://details?id=" + getPackageName()));
                        }
                    })
                    .setNegativeButton(R.string.str_rate_later, null)
                    .show();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // startActivity throws ActivityNotFoundException when no installed app handles the Uri.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
