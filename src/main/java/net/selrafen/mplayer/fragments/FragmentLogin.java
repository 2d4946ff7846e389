/*
 * Runs the login screen, where a user either signs in with a form or with Facebook, or is signed
 * in again from a stored key. On creation it gathers device and network details and registers for
 * cloud messaging when Play Services is present. If a login key is stored, it hides the form and
 * either pings a regional server and fetches system info (form logins) or reopens the Facebook
 * session. New logins start from attemptLogin or the Facebook session callback, may first fetch
 * system data through DownloadSysData, and then run UserLoginTask against a native credential
 * check. Background work runs in AsyncTask doInBackground methods, and state passes between them
 * through fragment fields, static MSystem fields and preferences. Success finishes the host
 * activity and starts MyActivity; outages, lost connectivity and forced upgrades go to
 * StatusActivity with a code in MSystem.SYS_STATUS.
 */
package net.selrafen.mplayer.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.activities.StatusActivity;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows only one credential check at a time: while mAuthTask is non-null, attemptLogin returns
 * without doing anything.
 */
public class FragmentLogin extends Fragment {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Read from PREFS_LGSOURCE when a Facebook session opens; an empty value means no earlier
     * login was saved, so profile data is gathered again.
     */
    private String loginSource = null;
    /**
     * Stays "NA" for form logins and is sent as is to CheckAccessData; the Facebook path replaces
     * it with brace-wrapped profile fields.
     */
    private String fbinfo = "NA";
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Non-null while a UserLoginTask runs; cleared in its onPostExecute and onCancelled so later
     * attempts can start.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Device id and phone number become "" when the telephony lookup throws, so the native calls
     * never see an exception here.
     */
    private String mdevID = null;
    private String mPhoneNumber = null;
    private LinearLayout systemProgress = null;
    /**
     * The next five fields are filled from the server JSON parsed in DownloadSysData and
     * DownloadSystemInfo.
     */
    private String getVersion = null;
    private String ForceUpdate = null;
    private String sysMessage = null;
    /**
     * Set from system_key by DownloadSysData or copied from the stored login key, then trimmed and
     * passed to CheckAccessData.
     */
    private String sysKey = null;
    private String sysMessageStatus = null;
    /**
     * Shared by every task and the Facebook callback; each ProgressDialog.show replaces it, so a
     * dismiss always acts on the most recently shown dialog.
     */
    private ProgressDialog dialog = null;

    /**
     * Either "MM" or "EN", taken from MSystem.SYS_LOCATION via current_location or from
     * PREFS_LOCATION; it picks the ping server and is sent to every native call.
     */
    private String mlocation;
    private String serverRef;
    /**
     * Null when no non-loopback IPv4 address is found.
     */
    private String ipadd;
    private String deviceName;
    private String deviceMan;
    private String deviceOS;

    private UiLifecycleHelper uiHelper;
    private Session msession;

    /**
     * For Facebook logins both hold the Facebook user id; for form logins they hold the typed
     * text.
     */
    String password;
    String username;

    /*********************************
     * GCM Parameters
     *******************************/
    GoogleCloudMessaging gcm;
    /**
     * Passed to gcm.register as the sender for this app's registration.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    final static String TAG = "MLOGIN";
    AtomicInteger msgId = new AtomicInteger();
    /**
     * Stays "" until a registration id is stored; UserLoginTask reads it again from preferences
     * before each check.
     */
    String regid = "";

    /*********************************
     * Locations served by the regional server
     *******************************/
    private enum current_location {
        /**
         * Compared with MSystem.SYS_LOCATION after all whitespace is removed, so "South Korea"
         * matches SouthKorea and gives location "MM"; any other value makes valueOf throw and
         * gives "EN".
         */
        Myanmar, Malaysia, Singapore, SouthKorea, Thailand
    }

    /**
     * Registered with uiHelper and with openActiveSession, so every Facebook session change ends
     * in onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * On OPENED, a missing stored login source means a first Facebook login (build fbinfo, then
     * DownloadSysData and UserLoginTask); a present one means a returning user (go straight to
     * DownloadSystemInfo). A closed session wipes preferences and shows the form again.
     */
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        // Final copy so the asynchronous Graph callback can read the access token.
        final Session theSession = session;
        if (state.equals(SessionState.OPENED)) {
            loginSource = PrefUtils.getFromPrefs(getActivity(),
                    "PREFS_LGSOURCE", "");
            if (loginSource.isEmpty()) {
                dialog = ProgressDialog.show(getActivity(), "",
                        "Retrieving Facebook data", true);

                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user,
                                                    Response response) {
                                if (user != null) {
                                    // fbinfo is built as brace-wrapped fields in fixed order: full
                                    // name, first name, last name, id, email or NA, token prefix
                                    // or NA, for example {A B}{A}{B}{42}{NA}{NA}.
                                    fbinfo = "{"
                                            + user.getName() + "}";
                                    fbinfo = fbinfo
                                            + ("{" + user.getFirstName() + "}");
                                    fbinfo = fbinfo
                                            + ("{" + user.getLastName() + "}");
                                    fbinfo = fbinfo
                                            + ("{" + user.getId() + "}");
                                    try {
                                        // Email is only present when the "email" read permission
                                        // set on the login button was granted; a null value or any
                                        // exception both give {NA}.
                                        Object useremail = user.getProperty("email");
                                        if (useremail != null) {
                                            fbinfo = fbinfo
                                                    + ("{" + useremail.toString() + "}");
                                        } else {
                                            fbinfo = fbinfo
                                                    + ("{NA}");
                                        }
                                    } catch (Exception e) {
                                        fbinfo = fbinfo
                                                + ("{NA}");
                                    }

                                    // A token of 50 or more characters adds its first 49
                                    // characters, because substring(0, 49) excludes index 49; a
                                    // 200-character token adds 49, while a 30-character token adds
                                    // {NA}.
                                    if (theSession.getAccessToken().length() >= 50) {
                                        fbinfo = fbinfo
                                                + ("{" + theSession.getAccessToken()
                                                .substring(0, 49) + "}");
                                    } else {
                                        fbinfo = fbinfo
                                                + ("{NA}");
                                    }

                                    // The Facebook id serves as both username and password for the
                                    // native check.
                                    username = user.getId();
                                    password = user.getId();

                                    final String theProfileUrl = "http://graph.facebook.com/"
                                            + user.getId() + "/picture?type=large";

                                    // Dismissed before DownloadSysData shows its own dialog, since
                                    // both use the shared dialog field.
                                    dialog.dismiss();
                                    // UserLoginTask saves this "FB" source to PREFS_LGSOURCE on
                                    // success, so the next opened session takes the returning-user
                                    // branch.
                                    MSystem.SYS_LGSRC = "FB";

                                    try {
                                        current_location
                                                .valueOf(
                                                        MSystem.SYS_LOCATION
                                                                .replaceAll("\\s",
                                                                        ""));
                                        mlocation = "MM";
                                    } catch (Exception e) {
                                        mlocation = "EN";
                                    }
                                    // Runs only after fbinfo, username, password and mlocation are
                                    // set, because UserLoginTask reads these fields later in the
                                    // chain.
                                    new DownloadSysData().execute();
                                }
                                // On a Graph error only the dialog is dismissed; when user is null
                                // no further login step starts.
                                if (response.getError() != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                request.executeAsync();
            } else {
                // Returning Facebook user: the form stays hidden while the stored key is checked.
                mLoginFormView.setVisibility(View.INVISIBLE);
                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user,
                                                    Response response) {
                                if (user != null) {
                                    mlocation = PrefUtils
                                            .getFromPrefs(
                                                    getActivity(),
                                                    "PREFS_LOCATION", "EN");
                                    MSystem.USER_ID = PrefUtils
                                            .getFromPrefs(
                                                    getActivity(),
                                                    "PREFS_LOGIN_USERNAME", "NA")
                                            .trim();
                                    // serverRef is chosen as on the form path, but this branch
                                    // calls DownloadSystemInfo directly without a RequestClient
                                    // ping.
                                    if (mlocation
                                            .equals("MM")) {
                                        serverRef = "https://SG.service.example/ping";
                                    } else {
                                        serverRef = "https://API.service.example/ping";
                                    }
                                    new DownloadSystemInfo()
                                            .execute();
                                }
                            }
                        });
                request.executeAsync();
            }
        } else if (state.isClosed()) {
            // A closed session clears the default shared preferences, then restores English as the
            // language and shows the form; any exception is only logged.
            try {
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();
                PrefUtils
                        .saveToPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
                setLocale("en");
                mLoginFormView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("MMP3", "Error : " + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before anything else so onActivityResult, onSaveInstanceState, onPause and
        // onResume can forward to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);

        /*********************************
         * GCM Section
         *****************************/
        if (checkPlayServices()) {
            // Registration runs only when no id is stored yet; registerInBackground saves the new
            // id.
            gcm = GoogleCloudMessaging.getInstance(getActivity());
            regid = PrefUtils.getFromPrefs(getActivity(), "PREFS_GCM_REG_ID",
                    "");
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else
            Log.i(TAG, "No valid Google Play Services APK found.");

        // Device details are collected once per view creation and later passed to the native
        // calls.
        ipadd = getLocalIpAddress();
        deviceName = android.os.Build.MODEL;
        deviceMan = android.os.Build.MANUFACTURER;
        deviceOS = android.os.Build.VERSION.RELEASE;
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeviceId can throw without the phone-state permission or return null; the null
            // case fails on toString, and both are turned into "".
            mdevID = telephonyManager.getDeviceId().toString();
        } catch (Exception e) {
            mdevID = "";
        }
        try {
            mPhoneNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
            mPhoneNumber = "";
        }
        if (PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN")
                .equals("MY")) {
            // The locale changes before the layout is inflated, so the inflated views use strings
            // for that locale.
            setLocale("my");
            MSystem.mlanguage = "Myanmar";
        }
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Set up the login form.
        mLoginFormView = view.findViewById(R.id.login_form);
        LoginButton authButton = (LoginButton) view
                .findViewById(R.id.facebook_auth_button);
        // Login results then come back to this fragment's onActivityResult, which forwards them to
        // uiHelper.
        authButton.setFragment(this);
        authButton.setReadPermissions(Arrays.asList("email"));

        // Set up the progress bar
        mProgressView = view.findViewById(R.id.login_progress);

        // The stored key and login source decide whether the form is skipped and which resume path
        // runs.
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(),
                "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.SYS_LGSRC = PrefUtils.getFromPrefs(getActivity(),
                "PREFS_LGSOURCE", "NA").trim();
        systemProgress = (LinearLayout) view
                .findViewById(R.id.system_progress_wheel);
        if (MSystem.USER_KEY != "NA") {
            mLoginFormView.setVisibility(View.INVISIBLE);
            systemProgress.setVisibility(View.VISIBLE);
            // With no connection (code "NCI") the user goes to StatusActivity with status "D" and
            // no login is tried.
            if (NetworkUtil.getConnectivityStatusString(getActivity()).equals(
                    "NCI")) {
                MSystem.SYS_STATUS = "D";
                // Every exit to StatusActivity follows the same steps: clear-top flag, the "Exit
                // me" extra, finish the host, start the status screen and turn off the transition
                // animation.
                Intent intent = new Intent(getActivity(), StatusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit me", true);
                getActivity().finish();
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            } else if (!MSystem.SYS_LGSRC.equals("FB")) {
                mlocation = PrefUtils.getFromPrefs(getActivity(),
                        "PREFS_LOCATION", "EN");
                MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(),
                        "PREFS_LOGIN_USERNAME", "NA").trim();
                if (mlocation.equals("MM")) {
                    serverRef = "https://SG.service.example/ping";
                } else {
                    serverRef = "https://API.service.example/ping";
                }
                new RequestClient().execute();
            } else {
                try {
                    // Reopening the session with the login UI allowed leads, once opened, to the
                    // returning-user branch of onSessionStateChange; if it throws, msession is
                    // null and nothing more happens here.
                    msession = Session.openActiveSession(getActivity(), this, true,
                            callback);
                } catch (Exception e) {
                    msession = null;
                }
            }
        }

        mEmailView = (EditText) view.findViewById(R.id.email);

        mPasswordView = (EditText) view.findViewById(R.id.password);
        mPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        // The login IME action or the Enter key (IME_NULL) submits the form;
                        // returning true consumes the event.
                        if (id == R.id.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        Button mEmailSignInButton = (Button) view
                .findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        return view;
    }

    /**
     * Goes through interfaces and addresses in enumeration order and returns the first
     * non-loopback IPv4 address as text; IPv6 addresses are skipped, and null is returned when
     * none is found or listing fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * An empty code is ignored; otherwise the default Locale is set and resources are updated with
     * a new Configuration that carries only that locale.
     */
    public void setLocale(String lang) {
        if (!lang.equalsIgnoreCase("")) {
            final Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources()
                    .getDisplayMetrics());
        }
    }

    /**
     * Returns true only for an HTTP status from 200 to 399; the timeout applies to connect and to
     * read separately, and any IOException, including a timeout, gives false.
     */
    public static boolean ping(String url, int timeout) {
        boolean result = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if ((200 <= responseCode) && (responseCode <= 399)) {
                result = true;
            }
        } catch (IOException exception) {
            result = false;
        }
        return result;
    }

    public class RequestClient extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // serverRef must already be set by the caller; 9000 ms is used as both connect and
            // read timeout.
            return ping(serverRef, 9000); //timeout millis
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            super.onPostExecute(reachable);
            // A detached fragment has no activity to start screens from, so results are dropped.
            if (!isAdded()) {
                return;
            }
            if (reachable) {
                try {
                    new DownloadSystemInfo().execute();
                } catch (Exception e) {

                }
            } else {
                // An unreachable server sends the user to StatusActivity with status "M".
                MSystem.SYS_STATUS = "M";
                Intent intent = new Intent(getActivity(), StatusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit me", true);
                getActivity().finish();
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Fetches system data through the native RequestSysData, checks for a forced upgrade, and then
     * starts UserLoginTask with the system_key it received.
     */
    private class DownloadSysData extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "",
                    "Preparing to login, please wait", true);
        }

        @Override
        protected String doInBackground(Object... params) {
            return (RequestSysData(mdevID,
                    GetUTCdatetimeAsString(),
                    mPhoneNumber, ipadd,
                    deviceMan, deviceName,
                    deviceOS, mlocation));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // A null result only dismisses the dialog, which leaves the user on the form.
            if (result != null) {
                try {
                    getResources();
                    JSONObject jsnobject = new JSONObject(result);
                    FragmentLogin.this.getVersion = jsnobject
                            .getString("version_number");
                    FragmentLogin.this.ForceUpdate = jsnobject
                            .getString("version_fupdate");
                    sysMessage = jsnobject
                            .getString("system_message");
                    // This system_key becomes the systemKey argument of CheckAccessData when the
                    // task chains into UserLoginTask below.
                    sysKey = jsnobject
                            .getString("system_key");
                    sysMessageStatus = jsnobject
                            .getString("system_msgStatus");
                    // An upgrade is forced only when version_fupdate is "Y" and version_number
                    // differs from this string; "N" continues whatever the version, as does "Y"
                    // with an equal version.
                    String currentV = "5-1.3";
                    // -------------Force Upgrade Section------------------
                    if (FragmentLogin.this.ForceUpdate.equals("Y")
                            && !currentV.equals(getVersion)) {
                        dialog.dismiss();
                        MSystem.SYS_STATUS = "U";
                        Intent intent = new Intent(getActivity(),
                                StatusActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Exit me", true);
                        getActivity().finish();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        if (dialog != null
                                && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Started here so that the login uses the sysKey just parsed.
                        mAuthTask = new UserLoginTask();
                        mAuthTask.execute((Void) null);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Checks a stored login through the native RequestSystemInfo. Valid JSON without a forced
     * upgrade marks the user ONLINE and opens MyActivity, bad JSON shows the form again, and a
     * null result goes to StatusActivity with status "M".
     */
    private class DownloadSystemInfo extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
            if (systemProgress != null) {
                systemProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            // Uses MyActivity's timestamp helper here rather than this class's, and passes the
            // stored key and user id set before this task starts.
            return (RequestSystemInfo(MSystem.USER_KEY,
                    MSystem.USER_ID,
                    mdevID,
                    mPhoneNumber,
                    MyActivity.GetUTCdatetimeAsString(),
                    mlocation));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            if (result != null) {
                try {
                    getResources();
                    JSONObject jsnobject = new JSONObject(result);
                    FragmentLogin.this.getVersion = jsnobject
                            .getString("version_number");
                    FragmentLogin.this.ForceUpdate = jsnobject
                            .getString("version_fupdate");
                    sysMessage = jsnobject
                            .getString("system_message");
                    sysMessageStatus = jsnobject
                            .getString("system_msgStatus");
                    String currentV = "5-1.3";
                    if (FragmentLogin.this.ForceUpdate.equals("Y")
                            && !currentV.equals(getVersion)) {
                        MSystem.SYS_STATUS = "U";
                        Intent intent = new Intent(getActivity(),
                                StatusActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Exit me", true);
                        getActivity().finish();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        // The ONLINE status is saved before the host is finished and MyActivity
                        // starts.
                        PrefUtils.saveToPrefs(getActivity(),
                                "PREFS_LOGIN_STATUS", "ONLINE");
                        Intent intent = new Intent(getActivity(),
                                MyActivity.class);
                        getActivity().finish();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                } catch (JSONException e) {
                    // Unparseable data hides the progress wheel and shows the form again, so the
                    // user can sign in by hand.
                    Log.e("ERROR", e.toString());
                    if (systemProgress != null) {
                        systemProgress.setVisibility(View.GONE);
                    }
                    mLoginFormView.setVisibility(View.VISIBLE);
                }
            } else {
                MSystem.SYS_STATUS = "M";
                Intent intent = new Intent(getActivity(),
                        StatusActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit me", true);
                getActivity().finish();
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Formats the current time in UTC as "yyyy-MM-dd HH:mm:ss", creating a new formatter on each
     * call.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Sets mlocation from MSystem.SYS_LOCATION before checking for a running task, then checks the
     * form and either fetches system data first or, when a key is stored, runs the credential
     * check at once.
     */
    public void attemptLogin() {
        try {
            current_location.valueOf(
                    MSystem.SYS_LOCATION
                            .replaceAll("\\s", ""));
            mlocation = "MM";
        } catch (Exception e) {
            mlocation = "EN";
        }
        if (mAuthTask != null) {
            return;
        }
        mEmailView.setError(null);
        mPasswordView.setError(null);
        username = mEmailView.getText().toString();
        password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // The length rule applies only to non-empty passwords; empty fields are handled by the
        // required checks below.
        if (!TextUtils.isEmpty(password)
                && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        // Later checks overwrite focusView, so focus goes to the last failing field: with both
        // fields empty, both show errors and the password field gets focus.
        if (TextUtils.isEmpty(username)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(),
                    "PREFS_LOGIN_KEY", "NA").trim();
            // With no stored key, DownloadSysData first fetches a system key, and the source is
            // marked "MP"; with a stored key, that key is reused as sysKey.
            if (MSystem.USER_KEY.equals("NA")) {
                MSystem.SYS_LGSRC = "MP";
                new DownloadSysData()
                        .execute();
            } else {
                sysKey = MSystem.USER_KEY;
                mAuthTask = new UserLoginTask();
                mAuthTask.execute((Void) null);
            }
        }
    }

    private boolean isPasswordValid(String password) {
        // Requires at least five characters: "abcd" is rejected, while "abcde" passes.
        return password.length() > 4;
    }

    /**
     * Runs the native credential check on a background thread and, on success, saves the login to
     * preferences and opens MyActivity.
     */
    public class UserLoginTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "",
                    "Retrieving your account", true);
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                // Read again because background registration may have stored an id after the view
                // was created.
                regid = PrefUtils.getFromPrefs(getActivity(),
                        "PREFS_GCM_REG_ID", "");
                // A null sysKey throws on trim; this exception and any other are returned as their
                // text, which later fails to parse as JSON and ends in the error branch.
                return (CheckAccessData(username, password,
                        sysKey.trim(), mdevID,
                        GetUTCdatetimeAsString(), deviceMan,
                        deviceName, deviceOS, mPhoneNumber, ipadd,
                        mlocation, MSystem.SYS_LGSRC, fbinfo, regid));
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared before the isAdded check so a new attempt can start even if the result is
            // dropped.
            mAuthTask = null;
            if (!isAdded()) {
                return;
            }
            if (result != null) {
                // The literal text "null" is taken as rejected credentials and shows the
                // incorrect-password error.
                if (!result.equals("null")) {
                    String finalKey = null;
                    String userId = null;
                    try {
                        // Both user_key and user_id are required; if either is missing, the error
                        // is logged, the dialog closed and the user stays on the form.
                        final JSONObject jsnobject = new JSONObject(result);
                        finalKey = jsnobject.getString("user_key");
                        userId = jsnobject.getString("user_id");
                    } catch (JSONException e) {
                        Log.e("ERROR", e.toString());
                        dialog.dismiss();
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // These values let the next onCreateView skip the form: PREFS_LOGIN_KEY and
                    // PREFS_LGSOURCE choose the resume path, and PREFS_LOCATION picks the server.
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LOGIN_KEY",
                            finalKey);
                    PrefUtils.saveToPrefs(getActivity(),
                            "PREFS_LOGIN_USERNAME", username);
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LOCATION",
                            mlocation);
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LOGIN_STATUS",
                            "ONLINE");
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LOGIN_USERID",
                            userId);
                    PrefUtils.saveToPrefs(getActivity(), "PREFS_LGSOURCE",
                            MSystem.SYS_LGSRC);
                    MSystem.USER_STATUS = "ONLINE";
                    Intent intent = new Intent(getActivity(), MyActivity.class);
                    getActivity().finish();
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    mPasswordView
                            .setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            } else {
                // A null result only dismisses the dialog and leaves the form as it was.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the running-task marker so that cancelling does not block later attempts.
            mAuthTask = null;
        }
    }

    /**
     * Implemented in native code; UserLoginTask parses its result as JSON with user_key and
     * user_id, treats the text "null" as rejected credentials and null as failure.
     */
    public native String CheckAccessData(String username, String password,
                                         String systemKey, String mdevID, String nowdatetime,
                                         String devman, String devname, String devos, String devnumber,
                                         String ipaddress, String devlocation, String deviceLoginSrc,
                                         String fbInfo, String regID);

    /**
     * Its result is parsed for version_number, version_fupdate, system_message, system_key and
     * system_msgStatus.
     */
    public native String RequestSysData(String tdevID, String nowdatetime,
                                        String PhoneNumber, String myipadd, String deviceMan,
                                        String deviceName, String deviceOS, String deviceLocation);

    /**
     * Its result is parsed for the same fields as RequestSysData except system_key.
     */
    public native String RequestSystemInfo(String key, String userid,
                                           String mdevID, String PhoneNumber, String nowdatetime,
                                           String mLocation);

    /*********************************
     * Facebook required functions
     *******************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding lets the Facebook SDK finish a login started by the login button or by
        // openActiveSession.
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null-checked because uiHelper is only created in onCreateView.
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    /*********************************
     * GCM Group Defined Functions
     *******************************/
    private boolean checkPlayServices() {
        // A recoverable error shows the Play Services dialog with request code 9000; in either
        // failure case false is returned and GCM setup is skipped for this view.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /*********************************
     * Register GCM and Store Key in SharedPrefs
     *******************************/
    private void registerInBackground() {
        // gcm.register blocks on the network, so it runs in doInBackground; the id is saved only
        // while the fragment is still attached.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getActivity());
                    }
                    regid = gcm.register(SENDER_ID);
                    if (isAdded()) {
                        if (regid != "") {
                            PrefUtils.saveToPrefs(getActivity(),
                                    "PREFS_GCM_REG_ID", regid);
                        }
                    }
                } catch (IOException ex) {
                    // On IOException, msg holds the error text and no new id is saved.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (msg.isEmpty()) {
                    regid = "";
                }
            }

        }.execute(null, null, null);
    }
}
