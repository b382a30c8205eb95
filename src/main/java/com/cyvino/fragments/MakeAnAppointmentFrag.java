/*
 * Runs an appointment booking form. Tapping the date or time field opens a picker that writes
 * formatted text back into that field. Tapping submit runs isValid, which copies all six inputs
 * into fields and checks that none is blank. If the device is online, the submit handler sends
 * those fields through the API service and shows a progress dialog until the callback closes it. A
 * successful reply makes the host, which must be a DashboardActivity, switch its display and
 * possibly ask for a rating. The host must also implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package com.cyvino.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cyvino.ApiServiceFactory;
import com.cyvino.DashboardActivity;
import com.cyvino.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MakeAnAppointmentFrag.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MakeAnAppointmentFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MakeAnAppointmentFrag extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate; they stay null when the fragment was created without
     * arguments.
     */
    private String mParam1;
    private String mParam2;

    private View mView;
    private Context mContext;

    /**
     * Bound in initViews; isValid reads them, and the picker listeners write into the date and
     * time fields.
     */
    private EditText edt_App_Name, edt_App_Time, edt_App_Email, edt_App_message, edt_App_PhoneNumber, edt_App_Date;
    private Button btn_AppointmentSubmit;

    /**
     * Captured once in initViews, so a picker opened much later still starts at the moment the
     * view was created.
     */
    private Calendar now;

    /**
     * Untrimmed snapshots taken by isValid and sent by the submit handler, so surrounding spaces
     * typed by the user reach the server even though the blank check trims.
     */
    private String name, email, phone, date, time, message;
    /**
     * Shared between the click handler and both callbacks; a fresh dialog is created for each
     * submit.
     */
    private ProgressDialog progressDialog;
    private ApiServiceFactory.ApiService apiService = ApiServiceFactory.getApiSerice();
    /**
     * Read from preferences at submit time and consulted when the reply arrives.
     */
    private boolean isAppRated;

    private OnFragmentInteractionListener mListener;

    public MakeAnAppointmentFrag() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MakeAnAppointmentFrag.
     */
    public static MakeAnAppointmentFrag newInstance(String param1, String param2) {
        MakeAnAppointmentFrag fragment = new MakeAnAppointmentFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set this way are kept by the framework when the fragment is recreated, unlike
        // constructor parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // attachToRoot is false because the container attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_make_an_appointment, container, false);
        // initViews looks up children of mView, so it must run after the inflate.
        initViews();
        return mView;
    }

    private void initViews() {

        now = Calendar.getInstance();

        // The host activity; the response handler later casts it to DashboardActivity, so any
        // other host would fail there with a ClassCastException.
        mContext = getActivity();
        edt_App_Name = mView.findViewById(R.id.edt_App_Name);
        edt_App_Email = mView.findViewById(R.id.edt_App_Email);
        edt_App_PhoneNumber = mView.findViewById(R.id.edt_App_PhoneNumber);
        edt_App_Date = mView.findViewById(R.id.edt_App_Date);
        edt_App_Time = mView.findViewById(R.id.edt_App_Time);
        edt_App_message = mView.findViewById(R.id.edt_App_message);
        btn_AppointmentSubmit = mView.findViewById(R.id.btn_AppointmentSubmit);
        // Each click target is wired here, so nothing in the form responds before onCreateView has
        // run.
        btn_AppointmentSubmit.setOnClickListener(appointmentListner);
        edt_App_Date.setOnClickListener(dateListner);
        edt_App_Time.setOnClickListener(timeListner);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_makeapointment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    View.OnClickListener appointmentListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // isValid must run first because it fills name, email, phone, date, time and message,
            // which the request below reads.
            if (isValid()) {
                if (ApiServiceFactory.isNetworkAvailable(mContext)) {
                    // Falls back to false when the preference has never been written.
                    isAppRated = ApiServiceFactory.getRateingPreferences(getActivity()).getBoolean("appIsRated", false);
                    try {
                        progressDialog = new ProgressDialog(mContext);
                        progressDialog.setMessage("Loading...");

                        progressDialog.show();
                        // The request is queued and runs asynchronously, and Retrofit on Android
                        // delivers the callback on the main thread, so the dialog stays up until
                        // one of the two callbacks runs.
                        apiService.requestMakeAppointment("MakeApp"
                                , name, email, phone, date, time, message
                        ).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Dismissed before parsing, so the dialog closes on every reply,
                                // including ones that fail to parse.
                                progressDialog.dismiss();
                                try {
                                    // For an unsuccessful HTTP status body() is null, which throws
                                    // here and reaches the catch below, as does a body that is not
                                    // JSON.
                                    JSONObject jObj = new JSONObject(response.body().string());
                                    // get returns the parsed JSON value as an Object, so this
                                    // matches only when the response holds the integer 1. Any
                                    // other value, a string "1" or a boolean true included, counts
                                    // as a refused booking and is reported.
                                    if (jObj.get("success").equals(1)) {
                                        ApiServiceFactory.showToast(mContext, "Appointment Sucess");
                                        // Both branches update the display with 0; only a user who
                                        // has not yet rated also gets the rating prompt.
                                        if (!isAppRated) {
                                            ((DashboardActivity) mContext).updateDisplay(0);
                                            ((DashboardActivity) mContext).showrateme(isAppRated);
                                        } else {
                                            ((DashboardActivity) mContext).updateDisplay(0);
                                        }
                                    } else {
                                        ApiServiceFactory.showToast(mContext, "Appointment Failed");
                                    }
                                } catch (Exception e) {
                                    // A missing success key also ends here, since JSONObject.get
                                    // throws for an absent name; the exception text is shown to
                                    // the user.
                                    ApiServiceFactory.showToast(mContext, e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A transport failure closes the dialog and tells the user that
                                // the appointment was not sent.
                                progressDialog.dismiss();
                                ApiServiceFactory.showToast(mContext, "Appointment Failed");
                            }
                        });
                    } catch (Exception e) {
                        // Covers failures while building the dialog or queueing the call; no toast
                        // is shown in this case.
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }

                } else {
                    // When offline, no dialog is shown and no request is made.
                    ApiServiceFactory.showToast(mContext, getString(R.string.msg_connect_internet));
                }
            }
        }
    };
    View.OnClickListener dateListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Calendar months are zero-based, and the picker takes them in that form.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DateListener(), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setAccentColor(Color.parseColor("#54D7D8"));
            // Shown through the activity's framework FragmentManager rather than the fragment's
            // own.
            datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
        }
    };

    /**
     * An inner, non-static class, so it can write straight into the enclosing fragment's date
     * field.
     */
    public class DateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Converts the zero-based month and adds no padding: day 5 with monthOfYear 0 gives
            // "5-1-" followed by the year.
            String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
            edt_App_Date.setText(date);
        }
    }

    View.OnClickListener timeListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The final false asks the picker for 12-hour mode, but the callback still receives
            // hourOfDay in 24-hour form.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimeListner(), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
            timePickerDialog.setAccentColor(Color.parseColor("#54D7D8"));
            timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");
        }
    };

    public class TimeListner implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {

            String timeSet = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + "";
            timeSet += ":" + (minute < 10 ? "0" + minute : minute);
            timeSet += ":" + (second < 10 ? "0" + second : second);

            // Pads each part to two digits and leaves out seconds: hour 9, minute 5 gives "09:05",
            // and hour 14, minute 30 gives "14:30".
            timeSet = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + "";
            timeSet += ":" + (minute < 10 ? "0" + minute : minute);

            edt_App_Time.setText(timeSet);
        }
    }

    /**
     * Checks the fields in screen order. The first blank one, after trimming, receives focus and
     * sets the message, so only one error is reported at a time.
     */
    private boolean isValid() {

        boolean isValid = false;
        String errorMessage = null;

        // Snapshots are taken before validation, so they are refreshed even when the form is
        // rejected.
        name = edt_App_Name.getText().toString();
        email = edt_App_Email.getText().toString();
        phone = edt_App_PhoneNumber.getText().toString();
        date = edt_App_Date.getText().toString();
        time = edt_App_Time.getText().toString();
        message = edt_App_message.getText().toString();


        if (edt_App_Name.getText().toString().trim().equals("")) {
            edt_App_Name.requestFocus();
            errorMessage = getString(R.string.str_name_required);
        } else if (edt_App_Email.getText().toString().trim().equals("")) {
            edt_App_Email.requestFocus();
            errorMessage = getString(R.string.str_email_required);
        } else if (edt_App_PhoneNumber.getText().toString().trim().equals("")) {
            edt_App_PhoneNumber.requestFocus();
            errorMessage = getString(R.string.str_phoneno_required);
        } else if (edt_App_Date.getText().toString().trim().equals("")) {
            edt_App_Date.requestFocus();
            errorMessage = getString(R.string.str_date_required);
        } else if (edt_App_Time.getText().toString().trim().equals("")) {
            edt_App_Time.requestFocus();
            errorMessage = getString(R.string.str_time_required);
        } else if (edt_App_message.getText().toString().trim().equals("")) {
            edt_App_message.requestFocus();
            errorMessage = getString(R.string.str_msg_required);
        } else {
            isValid = true;
        }

        // Every failing branch sets errorMessage, so the toast never gets a null text.
        if (!isValid) {
            ApiServiceFactory.showToast(mContext, errorMessage);
        }

        return isValid;
    }

    /**
     * Forwards the uri to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach so the host contract is enforced before any interaction can happen.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps this fragment from calling into an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The single callback the host receives through onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
