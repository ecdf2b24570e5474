/*
 * Drives sign-in for the shop app through a username/password form, four social logins (Facebook,
 * Google, LinkedIn, WeChat) and a forgot-password dialog, all ending in form POSTs made by the
 * inner GetData task. Each social path gathers the same provider, uid, name, gender, email,
 * locale, picture and link fields and posts them to one OAuth user URL. GetData then dispatches on
 * the URL it posted to, so one reply can start the next request, such as barcode then login, or
 * OAuth then social barcode. A finished chain stores the account and barcode in SharedPref, sets
 * the customer ID on the core data holder and restarts the app at SplashActivity. Activity results
 * are routed by request code and the isFacebookSignIn flag, while WeChat comes back through
 * onResume, which picks up a profile left on the data holder.
 */
package com.brirenor.mall.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Locale;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Url;
import com.google.gson.Gson;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.brirenor.mall.MonspacemallApplication;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.CoreModel;
import com.brirenor.mall.models.FacebookLoginModel;
import com.brirenor.mall.models.GenerateBarcodeModel;
import com.brirenor.mall.models.LinkedinLoginModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.WeixinProfileModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.AESCrypt;
import com.brirenor.mall.utils.Triplet;
import com.brirenor.mall.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every button, as the Google client's connection-failure
 * listener and as the Facebook login callback, so onClick, onConnectionFailed and
 * onSuccess/onCancel/onError below are the entry points for those sources.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult> {

    /**
     * RC_SIGN_IN tags the Google sign-in intent so onActivityResult can tell its result apart;
     * PLAY_SERVICES_RESOLUTION_REQUEST is the request code handed to the Play services error
     * dialog.
     */
    private static final int RC_SIGN_IN = 9001,
            PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The projection lists the LinkedIn profile fields to fetch and is appended directly to
     * LINKEDIN_URL in the LinkedIn success handler; the JSON that comes back is parsed into
     * LinkedinLoginModel.
     */
    private static final String PERSON_PROJECTION = "(id,first-name,last-name,location,headline,picture-url,picture-urls::(original),email-address,public-profile-url)",
            LINKEDIN_URL = "https://api.linkedin.com/v1/people/~:";
    /**
     * Transport and JSON factory shared by every PeopleService that GetGenderTask builds.
     */
    private static HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private CoordinatorLayout coordinatorLayout;
    private TextInputLayout usernameLayout, passwordLayout;
    private EditText username, password;
    /**
     * Stays null when the Play services check in onCreate fails, and signIn checks for that before
     * use.
     */
    private GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;
    /**
     * isFacebookSignIn routes the next non-Google activity result to the Facebook callback
     * manager; isWeixinLogin tells onResume to look for a WeChat profile and is cleared at the
     * start of every click.
     */
    private boolean isFacebookSignIn, isWeixinLogin;
    private Gson gson;
    /**
     * Fields of the last WeChat login, kept so the profile-edit reply can append the email and
     * resend them; null until onResume has read a WeChat profile.
     */
    private List<Pair<String, String>> weixinList;

    /**
     * Held as fields because the profile-edit reply, handled later in another GetData, has to
     * dismiss this dialog or set an error on this field.
     */
    private EditText updateEmailEditText;
    private AlertDialog updateEmailDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any request, so every GetData reply handler and SDK callback can parse
        // JSON with it.
        gson = new Gson();

        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.action_login));
        }

        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.activity_login_coordinator_layout);
        usernameLayout = (TextInputLayout) this.findViewById(R.id.activity_login_username_text_input_layout);
        passwordLayout = (TextInputLayout) this.findViewById(R.id.activity_login_password_text_input_layout);
        username = (EditText) this.findViewById(R.id.activity_login_username_edit_text);
        password = (EditText) this.findViewById(R.id.activity_login_password_edit_text);
        TextView login = (TextView) this.findViewById(R.id.activity_login_login),
                signup = (TextView) findViewById(R.id.activity_login_sign_up);
        ImageView facebook = (ImageView) findViewById(R.id.activity_login_facebook),
                google = (ImageView) findViewById(R.id.activity_login_google),
                linked = (ImageView) findViewById(R.id.activity_login_linked),
                wechat = (ImageView) findViewById(R.id.activity_login_wechat);
        TextView forget = (TextView) findViewById(R.id.activity_login_forget);

        usernameLayout.setTypeface(Typeface.DEFAULT_BOLD);
        passwordLayout.setTypeface(Typeface.DEFAULT_BOLD);

        // Every clickable view shares this activity as listener, and onClick tells them apart by
        // view ID.
        login.setOnClickListener(this);
        signup.setOnClickListener(this);
        facebook.setOnClickListener(this);
        google.setOnClickListener(this);
        linked.setOnClickListener(this);
        wechat.setOnClickListener(this);
        forget.setOnClickListener(this);

        // Must exist before the Facebook icon is tapped, because onClick registers the callback on
        // it and onActivityResult forwards Facebook results to it.
        callbackManager = CallbackManager.Factory.create();

        // Google sign-in is wired only when Play services report SUCCESS. A user-fixable problem
        // shows the platform's error dialog and leaves mGoogleApiClient null, so a later tap hits
        // signIn's null check; any other problem hides the Google button.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int code = googleAPI.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(code)) {
                googleAPI.getErrorDialog(this, code, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                google.setVisibility(View.GONE);
            }
        } else {
            // Configure sign-in to request the user's ID, email address, and basic profile. ID and
            // basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

    }

    /**
     * Logs a Base64 form of the SHA digest of each signing certificate of this package under the
     * check tag, one line per signature. Lookup or digest failures are caught and logged rather
     * than thrown.
     */
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, so the encoded text carries a trailing line break.
                final String hashKey = new String(Base64.encode(md.digest(), 0));
                android.util.Log.i("check", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (Exception e) {
            android.util.Log.e("check", "printHashKey()", e);
        }
    }


    /**
     * Dispatches on the clicked view's ID. Each branch either starts a request or hands off to a
     * sign-in SDK, whose result comes back through another method of this class.
     */
    @Override
    public void onClick(View v) {
        // Reset on every click so that only a tap on the WeChat icon arms onResume for the WeChat
        // return path; a tap on any other view disarms it.
        isWeixinLogin = false;
        switch (v.getId()) {
            case R.id.activity_login_login:
                // Old errors are cleared first so only the current check's message shows; the
                // username is checked before the password, so an empty pair flags only the
                // username.
                usernameLayout.setError(null);
                passwordLayout.setError(null);
                if (username.getText().toString().isEmpty()) {
                    usernameLayout.setError(getString(R.string.this_field_is_required));
                } else if (password.getText().toString().isEmpty()) {
                    passwordLayout.setError(getString(R.string.this_field_is_required));
                } else {
                    // The username and password field names are the same ones the barcode reply
                    // handler sends again to the login URL.
                    List<Pair<String, String>> list = new ArrayList<>();
                    list.add(Pair.create("username", username.getText().toString()));
                    list.add(Pair.create("password", password.getText().toString()));
                    // On the live server the credentials go first to barcode generation, whose
                    // reply handler then posts them to the login URL; otherwise login is called
                    // directly and no barcode is stored.
                    if (Utils.isLive()) {
                        new GetData(list).execute("https://shop.example/index.php?route=api/mscoin/generateBarcode");
                    } else {
                        new GetData(list).execute("https://shop.example/shop_api/login.php");
                    }
                }
                break;
            case R.id.activity_login_sign_up:
                Core.getInstance().getNavigator().startActivity(this, SignUpActivity.class, "", "");
                break;
            case R.id.activity_login_facebook:
                // Set before the login starts so onActivityResult routes the coming result to
                // callbackManager rather than to the LinkedIn session manager.
                isFacebookSignIn = true;
                // A LoginButton that is never added to the layout is built and clicked in code so
                // the custom Facebook icon can launch the SDK login with public_profile and email
                // read permissions; results come back to onSuccess, onCancel or onError.
                LoginButton button = new LoginButton(this);
                button.registerCallback(callbackManager, this);
                button.setReadPermissions(Arrays.asList("public_profile", "email"));
                button.performClick();
                break;
            case R.id.activity_login_google:
                signIn();
                break;
            case R.id.activity_login_linked:
                // Asks for basic profile and email scopes; on auth success the profile JSON is
                // fetched with the projection, mapped to the common OAuth fields and posted.
                Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
                LISessionManager.getInstance(getApplicationContext()).init(this, scope, new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        APIHelper apiHelper = APIHelper.getInstance(LoginActivity.this);
                        apiHelper.getRequest(LoginActivity.this, LINKEDIN_URL + PERSON_PROJECTION, new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse result) {
                                // Runs when the LinkedIn GET succeeds; the body string is parsed
                                // straight into LinkedinLoginModel.
                                Log.d("check", result.getResponseDataAsString());
                                LinkedinLoginModel model = gson.fromJson(result.getResponseDataAsString(), LinkedinLoginModel.class);
                                List<Pair<String, String>> list = new ArrayList<>();
                                list.add(Pair.create("oauth_provider", "Linkedin"));
                                list.add(Pair.create("oauth_uid", model.id));
                                list.add(Pair.create("first_name", model.firstName));
                                list.add(Pair.create("last_name", model.lastName));
                                list.add(Pair.create("gender", ""));
                                list.add(Pair.create("email", model.emailAddress));
                                list.add(Pair.create("locale", "en"));
                                // Uses the first picture URL when the list exists and is
                                // non-empty, else an empty string; gender is always empty and
                                // locale always en for LinkedIn.
                                list.add(Pair.create("picture", model.pictureUrls == null || model.pictureUrls.values == null || model.pictureUrls.values.isEmpty() ? "" : model.pictureUrls.values.get(0)));
                                list.add(Pair.create("link", model.publicProfileUrl));

                                for (int i = 0; i < list.size(); i++) {
                                    Log.d("check", list.get(i).first + " " + list.get(i).second + "\n");
                                }

                                // Same OAuth URL as the other providers; GetData's handler for it
                                // decides between asking for an email and finishing the social
                                // login.
                                new GetData(list).execute("https://shop.example/shop_api/oauthUserProcess.php");


                            }

                            @Override
                            public void onApiError(LIApiError error) {
                                // An error from the profile request shows the API response's
                                // message.
                                Snackbar.make(coordinatorLayout, error.getApiErrorResponse().getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onAuthError(LIAuthError error) {
                        Snackbar.make(coordinatorLayout, error.toString(), Snackbar.LENGTH_LONG).show();
                    }
                }, true);
                break;
            case R.id.activity_login_wechat:
                // Set after the reset at the top of onClick, so the flag holds until onResume runs
                // when the user comes back from the WeChat app.
                isWeixinLogin = true;

                // When WeChat is not installed nothing is sent and the flag stays set, but
                // onResume acts only if a WeChat profile is present on the data holder.
                if (!MonspacemallApplication.mWxApi.isWXAppInstalled()) {
                    Snackbar.make(coordinatorLayout, R.string.please_install_wechat, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Requests the user-info scope; the profile itself is not handled here but is read
                // from the core data holder in onResume.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "monspacemall_wechat_login";
                MonspacemallApplication.mWxApi.sendReq(req);
                break;
            case R.id.activity_login_forget:
                final EditText email = new EditText(this);
                email.setHint(getString(R.string.email));
                final TextInputLayout emailLayout = new TextInputLayout(this);
                emailLayout.addView(email);
                // The positive button gets a null listener here and is rewired in onShow, because
                // a builder listener would close the dialog on every press, even with an empty
                // email.
                final AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.forget_password))
                        .setView(emailLayout)
                        .setPositiveButton(android.R.string.yes, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // The dialog's buttons exist only once it is shown, which is why the
                        // positive button is looked up inside onShow.
                        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only emptiness is checked here, not format. The dialog is
                                // dismissed only after a request is started, so an empty field
                                // keeps it open with an error.
                                if (email.getText().toString().isEmpty()) {
                                    emailLayout.setError(getString(R.string.invalid_email));
                                } else {
                                    List<Pair<String, String>> list = new ArrayList<>();
                                    list.add(Pair.create("email", email.getText().toString()));
                                    // The reply is handled by the forget-password branch of
                                    // GetData's listener.
                                    new GetData(list).execute("https://shop.example/shop_api/forgetPassword.php");
                                    alert.dismiss();
                                }

                            }
                        });
                    }
                });
                alert.show();

                break;
        }
    }

    /**
     * Called by the Facebook SDK after a successful login. It fetches the user's own Graph profile
     * with the listed fields and posts it only when the response code is 200 and an email is
     * present.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.v("LoginActivity", "response: " + response.toString());

                try {
                    // Any exception from reading the connection, parsing the JSON or reading
                    // nested fields such as picture.data.url falls to the catch and shows
                    // invalid_login.
                    if (response.getConnection().getResponseCode() == 200) {
                        FacebookLoginModel model = gson.fromJson(response.getJSONObject().toString(), FacebookLoginModel.class);
                        // A Facebook sign-up needs an email; without one the user is told and
                        // nothing is posted.
                        if (model.email != null) {
                            List<Pair<String, String>> list = new ArrayList<>();
                            list.add(Pair.create("oauth_provider", "Facebook"));
                            list.add(Pair.create("oauth_uid", model.id));
                            list.add(Pair.create("first_name", model.first_name));
                            list.add(Pair.create("last_name", model.last_name));
                            list.add(Pair.create("gender", ""));
                            list.add(Pair.create("email", model.email));
                            list.add(Pair.create("locale", model.locale));
                            list.add(Pair.create("picture", model.picture.data.url));
                            list.add(Pair.create("link", ""));

                            for (int i = 0; i < list.size(); i++) {
                                Log.d("check", list.get(i).first + " " + list.get(i).second + "\n");
                            }

                            new GetData(list).execute("https://shop.example/shop_api/oauthUserProcess.php");

                        } else {
                            Snackbar.make(coordinatorLayout, R.string.you_must_provide_email_in_order_to_sign_up_using_facebook, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(coordinatorLayout, response.getError().getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                }

                // Runs on every outcome after the profile has been read, so the SDK does not keep
                // the Facebook session once these fields are taken.
                LoginManager.getInstance().logOut();
            }
        });
        Bundle parameters = new Bundle();
        // The fields parameter decides which values the Graph response contains;
        // picture.type(large) asks for a large picture, read back as picture.data.url.
        parameters.putString("fields", "id,name,first_name,last_name,email,gender,picture.type(large),locale,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        Snackbar.make(coordinatorLayout, R.string.facebook_sign_up_cancelled, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onError(FacebookException error) {
        Snackbar.make(coordinatorLayout, error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Starts the Google account picker with request code RC_SIGN_IN, and the result arrives in
     * onActivityResult. A null client, left by a failed Play services check in onCreate, shows
     * google_service_unavailable instead.
     */
    private void signIn() {
        if (mGoogleApiClient == null) {
            Snackbar.make(coordinatorLayout, R.string.google_service_unavailable, Snackbar.LENGTH_LONG).show();
            return;
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of the Google client. The result callback is empty, so success or failure is not
     * acted on.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                    }
                });
    }

    /**
     * Revokes this app's Google access, with an empty result callback, so the outcome is not acted
     * on.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                    }
                });
    }

    /**
     * A successful result with an account starts GetGenderTask to fetch the extra People fields
     * before posting; a success without an account does nothing, and a failure shows
     * google_sign_in_failed.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                new GetGenderTask().execute(acct);


            }

        } else {
            Snackbar.make(coordinatorLayout, R.string.google_sign_in_failed, Snackbar.LENGTH_LONG).show();

        }
    }

    /**
     * Shows the connection error's own message when it has one, else the generic Google sign-in
     * failure text.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionResult.getErrorMessage() != null) {
            Snackbar.make(coordinatorLayout, connectionResult.getErrorMessage(), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(coordinatorLayout, R.string.google_sign_in_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches gender, locale and profile link for the signed-in Google account through the People
     * API off the main thread, then builds and posts the Google OAuth fields and signs out. The
     * account is stored in acct during doInBackground and read again in onPostExecute, which
     * AsyncTask runs after it.
     */
    class GetGenderTask extends AsyncTask<GoogleSignInAccount, Void, Triplet<String, String, String>> {
        GoogleSignInAccount acct;

        @Override
        protected Triplet<String, String, String> doInBackground(GoogleSignInAccount... googleSignInAccounts) {
            acct = googleSignInAccounts[0];
            List<String> scopes = new ArrayList<String>();
            scopes.add("profile");
            // Credential for the profile scope, bound to the account by its email and the
            // com.google account type.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(LoginActivity.this, scopes);
            credential.setSelectedAccount(new Account(acct.getEmail(), "com.google"));

            try {
                PeopleService peopleService = new PeopleService(HTTP_TRANSPORT, JSON_FACTORY, credential);
                // The request mask limits the returned person to genders, locales and urls; names,
                // email and photo come from the sign-in account instead.
                Person profile = peopleService.people().get("people/me")
                        .setRequestMaskIncludeField("person.genders,person.locales,person.urls")
                        .execute();
                List<Gender> genders = profile.getGenders();
                List<Locale> locales = profile.getLocales();
                List<Url> urls = profile.getUrls();

                // Each value defaults to empty and takes the first entry of its list when there is
                // one; for example, a genders list whose first value is male yields male, and
                // later entries are only logged.
                String gender = "", locale = "", link = "";
                if (genders != null && genders.size() > 0) {
                    gender = genders.get(0).getValue();

                    for (int i = 0; i < genders.size(); i++) {
                        Log.d("check", genders.get(i).getValue());
                    }

                }
                if (locales != null && locales.size() > 0) {
                    locale = locales.get(0).getValue();
                    for (int i = 0; i < locales.size(); i++) {
                        Log.d("check", locales.get(i).getValue());
                    }
                }

                if (urls != null && urls.size() > 0) {
                    link = urls.get(0).getValue();
                    for (int i = 0; i < urls.size(); i++) {
                        Log.d("check", urls.get(i).getValue());
                    }
                }

                // The order is gender, locale, link, matching first(), second() and third() in
                // onPostExecute.
                return Triplet.create(gender, locale, link);
            } catch (IOException e) {
                e.printStackTrace();

                // A failed People request still leads to a login post, with those three fields
                // empty.
                return Triplet.create("", "", "");
            }
        }


        /**
         * Runs on the main thread. A missing photo URL becomes an empty string.
         */
        protected void onPostExecute(Triplet<String, String, String> data) {
            super.onPostExecute(data);

            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create("oauth_provider", "Google"));
            list.add(Pair.create("oauth_uid", acct.getId()));
            list.add(Pair.create("first_name", acct.getGivenName()));
            list.add(Pair.create("last_name", acct.getFamilyName()));
            list.add(Pair.create("gender", data.first()));
            list.add(Pair.create("email", acct.getEmail()));
            list.add(Pair.create("locale", data.second()));
            list.add(Pair.create("picture", acct.getPhotoUrl() == null ? "" : acct.getPhotoUrl().toString()));
            list.add(Pair.create("link", data.third()));


            for (int i = 0; i < list.size(); i++) {
                Log.d("check", list.get(i).first + " " + list.get(i).second + "\n");
            }

            new GetData(list).execute("https://shop.example/shop_api/oauthUserProcess.php");

            // Signs the Google client out once the fields are handed to GetData, while the POST
            // itself is still running in the background.
            signOut();
        }

    }

    /**
     * RC_SIGN_IN goes to Google result parsing. Any other code goes to the Facebook callback
     * manager when a Facebook login is pending, else to the LinkedIn session manager. The Facebook
     * flag is cleared before forwarding, so only one result per click is routed there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            if (isFacebookSignIn) {
                isFacebookSignIn = false;
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else {
                LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
            }

        }
    }

    /**
     * The toolbar's up arrow closes this screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the given form fields to the URL passed to execute under a blocking spinner, then
     * hands the status and body to the core NetConnection with a listener. That listener switches
     * on the URL that was posted, so each endpoint's reply has its own branch, which can start the
     * next GetData in the chain.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private ProgressDialog progressDialog;
        private String url;
        /**
         * The fields to post, fixed at construction; for WeChat this is the shared weixinList,
         * which the profile-edit branch later extends and reposts.
         */
        private List<Pair<String, String>> list;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so back cannot dismiss the spinner while the request runs; it goes
            // away only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {

            // Saved for onPostExecute, which matches it against the known URLs to choose a reply
            // handler.
            url = strings[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], list);
            try {
                // Any exception while reading the response becomes HTTP_UNKNOWN with an empty
                // body, instead of failing the task.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        /**
         * Dismisses the spinner first, then passes the status/body pair with a listener to
         * NetConnection; onConnected gets a body string and onError a message shown as a snackbar.
         */
        protected void onPostExecute(Pair<Integer, String> data) {
            super.onPostExecute(data);

            progressDialog.dismiss();

            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String data) {
                    // A String switch compares with equals, so url must match a case label
                    // exactly; a URL with no case does nothing here.
                    switch (url) {
                        case "https://shop.example/index.php?route=api/mscoin/generateBarcode":
                            GenerateBarcodeModel generateBarcodeModel = gson.fromJson(data, GenerateBarcodeModel.class);
                            // In the barcode reply, an error flag, missing data or an empty
                            // barcode all count as a failed login. Otherwise the barcode is saved
                            // and the username and password, read again from the form, are posted
                            // to the login URL.
                            if (generateBarcodeModel.error) {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                            } else {
                                if (generateBarcodeModel.data == null || generateBarcodeModel.data.barcode.isEmpty()) {
                                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                                } else {
                                    SharedPref.getInstance(LoginActivity.this).saveBarcode(generateBarcodeModel.data.barcode);
                                    List<Pair<String, String>> list = new ArrayList<>();
                                    list.add(Pair.create("username", username.getText().toString()));
                                    list.add(Pair.create("password", password.getText().toString()));
                                    new GetData(list).execute("https://shop.example/shop_api/login.php");
                                }
                            }
                            break;
                        case "https://shop.example/shop_api/login.php":

                            // A case-insensitive substring check: any body containing invalid,
                            // such as Invalid password, is treated as a failed login before any
                            // JSON parsing.
                            if (data.toLowerCase().contains("invalid")) {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();

                            } else {
                                LoginModel loginModel = gson.fromJson(data, LoginModel.class);

                                // Puts encrypted copies of the typed credentials on the first
                                // customer; if encryption throws, the account is still saved below
                                // without those fields.
                                try {
                                    LoginModel.CustomerModel customerModel = loginModel.customer.get(0);
                                    customerModel.loginUsername = AESCrypt.encrypt(username.getText().toString());
                                    customerModel.loginPassword = AESCrypt.encrypt(password.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The whole model is saved as JSON, the first customer's ID goes
                                // to the data holder, and the app restarts at SplashActivity.
                                SharedPref.getInstance(LoginActivity.this).saveAccount(gson.toJson(loginModel));
                                Core.getInstance().getDataHolder().setCustomerId(loginModel.customer.get(0).customer_id);
                                Core.getInstance().getNavigator().restartApp(LoginActivity.this, SplashActivity.class);
                            }
                            break;
                        case "https://shop.example/shop_api/oauthUserProcess.php":

                            // Shared by all four providers: status 1 with no email asks for one,
                            // status 1 with an email completes the social login, and any other
                            // status is a failed login.
                            final LoginModel oauthLoginModel = gson.fromJson(data, LoginModel.class);

                            if (oauthLoginModel.status == 1) {
                                if (oauthLoginModel.customer_data.email == null || oauthLoginModel.customer_data.email.isEmpty()) {
                                    // Back and outside taps cannot cancel this dialog, Cancel
                                    // reports invalid_login, and OK is rewired in onShow so the
                                    // dialog stays open until the profile-edit reply dismisses it.
                                    updateEmailEditText = new EditText(LoginActivity.this);
                                    updateEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                                    updateEmailDialog = new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(R.string.please_fill_in_email_to_complete_sign_up)
                                            .setView(updateEmailEditText)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, null)
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                                                }
                                            })
                                            .create();
                                    updateEmailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {

                                            Button button = updateEmailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    String email = updateEmailEditText.getText().toString();

                                                    // Empty and malformed input get different errors;
                                                    // only an address matching Patterns.EMAIL_ADDRESS is
                                                    // sent, together with the customer_id from the OAuth
                                                    // reply.
                                                    if (!email.isEmpty()) {
                                                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                                            List<Pair<String, String>> list = new ArrayList<>();
                                                            list.add(Pair.create("customer_id", String.valueOf(oauthLoginModel.customer_id)));
                                                            list.add(Pair.create("email", email));
                                                            new GetData(list).execute("https://shop.example/shop_api/editProfile.php");
                                                        } else {
                                                            updateEmailEditText.setError(getString(R.string.invalid_email));
                                                        }
                                                    } else {
                                                        updateEmailEditText.setError(getString(R.string.this_field_is_mandatory));
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    updateEmailDialog.show();
                                } else {
                                    // Marks the account as social and copies customer_data into a
                                    // one-entry customer list, so the saved JSON keeps its
                                    // customer in the same list the password login uses. The
                                    // social barcode is then requested by customer ID.
                                    oauthLoginModel.isSocialLogin = true;
                                    oauthLoginModel.customer = new ArrayList<>();
                                    oauthLoginModel.customer.add(oauthLoginModel.customer_data);
                                    SharedPref.getInstance(LoginActivity.this).saveAccount(gson.toJson(oauthLoginModel));
                                    Core.getInstance().getDataHolder().setCustomerId(oauthLoginModel.customer.get(0).customer_id);

                                    List<Pair<String, String>> list = new ArrayList<>();
                                    list.add(Pair.create("customer_id", String.valueOf(oauthLoginModel.customer_id)));
                                    new GetData(list).execute("https://shop.example/index.php?route=api/mscoin/generateBarcodeSocial");
                                }


                            } else {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                            }
                            break;
                        case "https://shop.example/index.php?route=api/mscoin/generateBarcodeSocial":
                            // Same checks as the password barcode reply; on success the barcode is
                            // saved and the app restarts at SplashActivity, since the OAuth branch
                            // already saved the account.
                            GenerateBarcodeModel generateBarcodeSocial = gson.fromJson(data, GenerateBarcodeModel.class);
                            if (generateBarcodeSocial.error) {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                            } else {
                                if (generateBarcodeSocial.data == null || generateBarcodeSocial.data.barcode.isEmpty()) {
                                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                                } else {
                                    SharedPref.getInstance(LoginActivity.this).saveBarcode(generateBarcodeSocial.data.barcode);

                                        Core.getInstance().getNavigator().restartApp(LoginActivity.this, SplashActivity.class);
                                }
                            }
                            break;
                        case "https://shop.example/shop_api/forgetPassword.php":
                            // The body 1 means a reset link was sent; any other non-null body is
                            // reported as email not found.
                            if (data != null) {
                                if (data.equals("1")) {
                                    Snackbar.make(coordinatorLayout, R.string.reset_link_has_been_send_to_your_email, Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(coordinatorLayout, R.string.email_not_found, Snackbar.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case "https://shop.example/shop_api/editProfile.php":
                            // On status 1 the email dialog closes and, for a WeChat login, the
                            // email is appended to weixinList and the OAuth request is sent again,
                            // now carrying an email. Without weixinList the flow ends with
                            // invalid_login; any other status shows the server message on the
                            // email field and leaves the dialog open.
                            CoreModel model = gson.fromJson(data, CoreModel.class);
                            if (model.status == 1) {
                                updateEmailDialog.dismiss();
                                if (weixinList != null) {
                                    weixinList.add(Pair.create("email", updateEmailEditText.getText().toString()));
                                    new GetData(weixinList).execute("https://shop.example/shop_api/oauthUserProcess.php");

                                } else {
                                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                updateEmailEditText.setError(model.message);
                            }
                            break;
                    }

                }

                @Override
                public void onError(String errorMessage) {
                    // The error text from NetConnection is shown as it is.
                    Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }, data);
        }
    }

    /**
     * Runs on return from the WeChat app. When a WeChat login was started and a profile JSON is
     * waiting on the data holder, it is turned into the common OAuth fields and posted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isWeixinLogin) {
            if (Core.getInstance().getDataHolder().getWeixinProfile() != null) {
                WeixinProfileModel model = gson.fromJson(Core.getInstance().getDataHolder().getWeixinProfile(), WeixinProfileModel.class);
                weixinList = new ArrayList<>();
                weixinList.add(Pair.create("oauth_provider", "wechat"));
                weixinList.add(Pair.create("oauth_uid", model.unionid));
                weixinList.add(Pair.create("first_name", ""));
                // The nickname goes into last_name and first_name stays empty; no email entry is
                // added here, and one is appended later if the server asks for it.
                weixinList.add(Pair.create("last_name", model.nickname));
                // sex 0, 1 and 2 map to Not set, Male and Female; any other value adds no gender
                // entry, leaving seven fields instead of eight.
                switch (model.sex) {
                    case 0:
                        weixinList.add(Pair.create("gender", "Not set"));
                        break;
                    case 1:
                        weixinList.add(Pair.create("gender", "Male"));
                        break;
                    case 2:
                        weixinList.add(Pair.create("gender", "Female"));
                        break;
                }
                weixinList.add(Pair.create("locale", model.language));
                weixinList.add(Pair.create("picture", model.headimgurl == null ? "" : model.headimgurl));
                weixinList.add(Pair.create("link", ""));

                for (int i = 0; i < weixinList.size(); i++) {
                    Log.d("check", weixinList.get(i).first + " " + weixinList.get(i).second + "\n");
                }

                new GetData(weixinList).execute("https://shop.example/shop_api/oauthUserProcess.php");

                // Cleared after posting so the same profile is not sent again on the next resume.
                Core.getInstance().getDataHolder().setWeixinProfile(null);
            }
        }
    }
}
