/*
 * Builds the Retrofit client that posts appointment bookings as a URL-encoded form, and holds
 * small Android helpers the screens share: a network check, the preferences file that records
 * whether the app was rated, and a short toast. getApiSerice builds a new client on each call and
 * reads the base URL from the system property at that moment, so the property must be set before
 * the call.
 */
package com.cyvino;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class ApiServiceFactory {

    public interface ApiService {
        @FormUrlEncoded
        @POST(".")
        Call<ResponseBody> requestMakeAppointment(@Field("tag") String tag, @Field("name") String name,
                                                  @Field("email") String email, @Field("phone") String phone,
                                                  @Field("date") String date, @Field("time") String time,
                                                  @Field("message") String message);
    }

    /**
     * The server is given by the system property cyvino.api.url. Callbacks run on the main thread,
     * where the fragment shows its toasts and dialogs.
     */
    public static ApiService getApiSerice() {
        // Every callback is posted to the main looper's queue, so it runs only when the main
        // thread processes that queue; under Robolectric that means only after the looper is
        // idled.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("cyvino.api.url", "http://localhost:8080/"))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(ApiService.class);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo gives null, which yields false here.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static SharedPreferences getRateingPreferences(Context context) {
        // Private preferences file "rateing"; DashboardActivity stores the appIsRated flag in it.
        return context.getSharedPreferences("rateing", Context.MODE_PRIVATE);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
