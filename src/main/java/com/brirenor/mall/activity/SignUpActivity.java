/*
 * Runs one screen for both new-account sign-up and profile editing, chosen by whether the
 * launching intent carries an "edit_profile" extra. The nine required fields are held in two
 * parallel lists and the keys array, all indexed alike, so validation and request building walk
 * them together. Every server call goes through the inner GetData task, which posts form pairs
 * behind a blocking spinner and, on completion, picks its handler by the URL it posted to. Sign-up
 * chains customer creation, barcode generation and login, then restarts the app; edit mode loads
 * the default address, hands address edits to AddEditAddressActivity and posts the profile update.
 */
package com.brirenor.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.AddCustomerModel;
import com.brirenor.mall.models.CoreModel;
import com.brirenor.mall.models.GenerateBarcodeModel;
import com.brirenor.mall.models.GetAddressModel;
import com.brirenor.mall.models.GetCountryModel;
import com.brirenor.mall.models.GetCustomerModel;
import com.brirenor.mall.models.GetZoneModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.AESCrypt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * One onClick switch on the view id serves the submit button, the country and state buttons and,
 * in edit mode, the three address fields.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Snackbars for every server message and result are anchored to coordinatorLayout; scrollView
     * is what scrollTo moves to bring an invalid field into view.
     */
    private CoordinatorLayout coordinatorLayout;
    private ScrollView scrollView;

    private TextInputLayout passwordTextInputLayout, confirmPasswordTextInputLayout;
    /**
     * Country and state are Buttons whose text shows the chosen name, so their errors are shown by
     * switching countryError and stateError between VISIBLE and INVISIBLE rather than through a
     * TextInputLayout.
     */
    private Button country, state;
    private TextView countryError, stateError;

    /**
     * faxEditText and address2EditText are not in editTextList, so they may be empty and are added
     * to requests separately.
     */
    private EditText usernameEditText, passwordEditText, confirmPasswordEditText, firstNameEditText, lastNameEditText, emailEditText, telephoneEditText, faxEditText, address1EditText, address2EditText, postcodeEditText;

    private TextInputLayout emailTextInputLayout;

    /**
     * Shared Gson instance used for the profile extra, every response body and the address passed
     * to the editor.
     */
    private Gson gson;

    /**
     * Sent as country and region on sign-up. Both stay null until a dialog choice or the loaded
     * default address sets them, and submit validation refuses to send while either is null.
     */
    private String countryId, stateId;

    /**
     * Reset at the start of each submit; once any check sets it, the later checks are skipped, so
     * only the first problem is reported.
     */
    private boolean isError;

    private AlertDialog changePasswordAlertDialog;
    private TextInputEditText newPassword;

    /**
     * True only when the intent carries the edit_profile extra; it decides which keys are posted
     * and which request is sent on submit.
     */
    private boolean isEdit;
    // Request keys, in the same order as textInputLayoutList and editTextList
    String[] keys = {
            "username",
            "password",
            "confirm_password",
            "first_name",
            "last_name",
            "email",
            "telephone",
            "address1",
            "postcode"
    };

    /**
     * Default address from the most recent address load. In edit mode it is serialized to JSON and
     * passed to AddEditAddressActivity when an address field, country or state is tapped.
     */
    private GetAddressModel getAddressModel;

    /**
     * Index i here, in editTextList and in keys names the same field, in the order filled in
     * onCreate, so all three must be changed together.
     */
    List<TextInputLayout> textInputLayoutList;
    List<EditText> editTextList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();

        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Null-checked because getSupportActionBar returns null when no action bar is set.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        coordinatorLayout = findViewById(R.id.activity_login_coordinator_layout);
        scrollView = findViewById(R.id.activity_sign_up_scroll_view);

        TextInputLayout username = findViewById(R.id.activity_sign_up_username);
        passwordTextInputLayout = findViewById(R.id.activity_sign_up_password);
        confirmPasswordTextInputLayout = findViewById(R.id.activity_sign_up_confirm_password);
        TextInputLayout firstName = findViewById(R.id.activity_sign_up_first_name);
        TextInputLayout lastName = findViewById(R.id.activity_sign_up_last_name);
        emailTextInputLayout = findViewById(R.id.activity_sign_up_email);
        TextInputLayout telephone = findViewById(R.id.activity_sign_up_telephone);
        TextInputLayout fax = findViewById(R.id.activity_sign_up_fax);
        TextInputLayout address1 = findViewById(R.id.activity_sign_up_address_1);
        TextInputLayout address2 = findViewById(R.id.activity_sign_up_address_2);
        TextInputLayout postcode = findViewById(R.id.activity_sign_up_postcode);

        usernameEditText = findViewById(R.id.activity_sign_up_username_edit_text);
        passwordEditText = findViewById(R.id.activity_sign_up_password_edit_text);
        confirmPasswordEditText = findViewById(R.id.activity_sign_up_confirm_password_edit_text);
        firstNameEditText = findViewById(R.id.activity_sign_up_first_name_edit_text);
        lastNameEditText = findViewById(R.id.activity_sign_up_last_name_edit_text);
        emailEditText = findViewById(R.id.activity_sign_up_email_edit_text);
        telephoneEditText = findViewById(R.id.activity_sign_up_telephone_edit_text);
        faxEditText = findViewById(R.id.activity_sign_up_fax_edit_text);
        address1EditText = findViewById(R.id.activity_sign_up_address_1_edit_text);
        address2EditText = findViewById(R.id.activity_sign_up_address_2_edit_text);
        postcodeEditText = findViewById(R.id.activity_sign_up_postcode_edit_text);

        country = findViewById(R.id.activity_sign_up_country);
        state = findViewById(R.id.activity_sign_up_state);

        countryError = findViewById(R.id.activity_sign_up_country_error);
        stateError = findViewById(R.id.activity_sign_up_state_error);

        TextView signUp = findViewById(R.id.activity_sign_up_sign_up);

        // setTypeface on a TextInputLayout changes its hint and label text, not the typed text.
        username.setTypeface(Typeface.DEFAULT_BOLD);
        passwordTextInputLayout.setTypeface(Typeface.DEFAULT_BOLD);
        confirmPasswordTextInputLayout.setTypeface(Typeface.DEFAULT_BOLD);
        firstName.setTypeface(Typeface.DEFAULT_BOLD);
        lastName.setTypeface(Typeface.DEFAULT_BOLD);
        emailTextInputLayout.setTypeface(Typeface.DEFAULT_BOLD);
        telephone.setTypeface(Typeface.DEFAULT_BOLD);
        fax.setTypeface(Typeface.DEFAULT_BOLD);
        address1.setTypeface(Typeface.DEFAULT_BOLD);
        address2.setTypeface(Typeface.DEFAULT_BOLD);
        postcode.setTypeface(Typeface.DEFAULT_BOLD);

        signUp.setOnClickListener(this);
        country.setOnClickListener(this);
        state.setOnClickListener(this);

        // Only these nine layouts are required; fax and address2 are left out of both lists, so
        // empty values pass.
        textInputLayoutList = new ArrayList<>();
        textInputLayoutList.add(username);
        textInputLayoutList.add(passwordTextInputLayout);
        textInputLayoutList.add(confirmPasswordTextInputLayout);
        textInputLayoutList.add(firstName);
        textInputLayoutList.add(lastName);
        textInputLayoutList.add(emailTextInputLayout);
        textInputLayoutList.add(telephone);
        textInputLayoutList.add(address1);
        textInputLayoutList.add(postcode);

        editTextList = new ArrayList<>();
        editTextList.add(usernameEditText);
        editTextList.add(passwordEditText);
        editTextList.add(confirmPasswordEditText);
        editTextList.add(firstNameEditText);
        editTextList.add(lastNameEditText);
        editTextList.add(emailEditText);
        editTextList.add(telephoneEditText);
        editTextList.add(address1EditText);
        editTextList.add(postcodeEditText);

        // Only the presence of the extra is tested, never its value; the customer data itself
        // comes from profile_data.
        if (getIntent().getStringExtra("edit_profile") != null) {
            isEdit = true;

            if (actionBar != null) {
                actionBar.setTitle(R.string.update_profile);
            }

            // profile_data must hold customer JSON; without it getCustomerModel is null and the
            // field reads below throw.
            GetCustomerModel getCustomerModel = gson.fromJson(getIntent().getStringExtra("profile_data"), GetCustomerModel.class);

            // Null or empty profile values become an empty string, which the required-field check
            // on submit will then reject.
            usernameEditText.setText((getCustomerModel.username == null || getCustomerModel.username.isEmpty()) ? "" : getCustomerModel.username);

            // The password fields are filled with six asterisks so the required, minimum-length (6
            // is at least 4) and matching checks on submit pass without the real password; their
            // keys are dropped from the edit request.
            passwordTextInputLayout.setPasswordVisibilityToggleEnabled(false);
            passwordEditText.setText("******");

            confirmPasswordTextInputLayout.setPasswordVisibilityToggleEnabled(false);
            confirmPasswordEditText.setText("******");

            firstNameEditText.setText((getCustomerModel.firstname == null || getCustomerModel.firstname.isEmpty()) ? "" : getCustomerModel.firstname);
            lastNameEditText.setText((getCustomerModel.lastname == null || getCustomerModel.lastname.isEmpty()) ? "" : getCustomerModel.lastname);
            emailEditText.setText((getCustomerModel.email == null || getCustomerModel.email.isEmpty()) ? "" : getCustomerModel.email);
            telephoneEditText.setText((getCustomerModel.telephone == null || getCustomerModel.telephone.isEmpty()) ? "" : getCustomerModel.telephone);
            faxEditText.setText((getCustomerModel.fax == null || getCustomerModel.fax.isEmpty()) ? "" : getCustomerModel.fax);

            // Username, email and password are locked in edit mode; they still go through
            // validation but are not part of the edit request.
            usernameEditText.setEnabled(false);
            emailEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            confirmPasswordEditText.setEnabled(false);

            // Address fields and the country and state buttons cannot take focus, so a tap goes to
            // onClick, which opens the address editor instead of editing in place.
            address1EditText.setFocusable(false);
            address1EditText.setFocusableInTouchMode(false);
            address2EditText.setFocusable(false);
            address2EditText.setFocusableInTouchMode(false);
            postcodeEditText.setFocusable(false);
            postcodeEditText.setFocusableInTouchMode(false);
            state.setFocusable(false);
            state.setFocusableInTouchMode(false);
            country.setFocusable(false);
            country.setFocusableInTouchMode(false);

            address1EditText.setOnClickListener(this);
            address2EditText.setOnClickListener(this);
            postcodeEditText.setOnClickListener(this);

            signUp.setText(R.string.update_profile);

            // Loads the customer's addresses so the default one fills the address fields and sets
            // countryId and stateId, which submit validation needs before an update can be sent.
            List<Pair<String, String>> postList = new ArrayList<>();
            postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));

            new GetData(postList).execute("https://shop.example/shop_api/getAddress.php");
        } else {
            // Sign-up mode leaves every field empty; country and state are chosen later from
            // dialogs built from server lists.
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.action_sign_up));
            }

            signUp.setText(R.string.action_sign_up);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen rather than navigating to a declared parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_sign_up_address_1_edit_text:
            case R.id.activity_sign_up_address_2_edit_text:
            case R.id.activity_sign_up_postcode_edit_text:
                // All three address fields open the same editor with the loaded default address; a
                // successful edit comes back through onActivityResult.
                Core.getInstance().getNavigator().startActivityForResult(this, AddEditAddressActivity.class, "address_data", gson.toJson(getAddressModel), Constant.EDIT_ADDRESS);
                break;
            case R.id.activity_sign_up_country:
                // Edit mode is tested here through the intent extra rather than isEdit; onCreate
                // sets the two together, so they agree.
                if (getIntent().getStringExtra("edit_profile") != null) {
                    Core.getInstance().getNavigator().startActivityForResult(this, AddEditAddressActivity.class, "address_data", gson.toJson(getAddressModel), Constant.EDIT_ADDRESS);
                } else {
                    // Sign-up mode requests the country list; the response opens a single-choice
                    // dialog in GetData.onPostExecute.
                    List<Pair<String, String>> postList = new ArrayList<>();
                    postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));

                    new GetData(postList).execute("https://shop.example/shop_api/getCountry.php");
                }
                break;
            case R.id.activity_sign_up_sign_up:
                // Clears the flag and the non-field errors before the checks run again; the field
                // loop below clears each layout it reaches.
                isError = false;
                confirmPasswordTextInputLayout.setError(null);
                countryError.setVisibility(View.INVISIBLE);
                stateError.setVisibility(View.INVISIBLE);

                // Stops at the first empty required field, so one field error is shown and
                // scrolled to at a time. Example: username filled and password empty puts the
                // error on index 1 and leaves indexes 2 to 8 unchecked.
                for (int i = 0; i < textInputLayoutList.size(); i++) {
                    TextInputLayout textInputLayout = textInputLayoutList.get(i);
                    EditText editText = editTextList.get(i);

                    textInputLayout.setError(null);

                    if (editText.getText().toString().isEmpty()) {
                        textInputLayout.setError(getString(R.string.this_field_is_required));
                        scrollTo(textInputLayout);
                        isError = true;
                        break;
                    }
                }

                if (!isError) {
                    // Minimum length is 4 characters: "abc" fails here, "abcd" passes.
                    if (passwordEditText.getText().toString().length() < 4) {
                        passwordTextInputLayout.setError(getString(R.string.password_required_at_least_4_characters));
                        scrollTo(passwordTextInputLayout);
                        isError = true;
                    }
                }

                if (!isError) {
                    // Exact, case-sensitive string comparison between the two password fields.
                    if (!confirmPasswordEditText.getText().toString().equals(passwordEditText.getText().toString())) {
                        confirmPasswordTextInputLayout.setError(getString(R.string.password_does_not_match));
                        scrollTo(confirmPasswordTextInputLayout);
                        isError = true;
                    }
                }

                if (!isError) {
                    // Patterns.EMAIL_ADDRESS must match the whole text, not just part of it.
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                        scrollTo(emailTextInputLayout);
                        emailTextInputLayout.setError(getString(R.string.invalid_email));
                        isError = true;
                    }
                }

                // Country is checked before state, so with neither chosen only the country error
                // shows.
                if (!isError) {
                    if (countryId == null) {
                        countryError.setVisibility(View.VISIBLE);
                        isError = true;
                    } else {
                        if (stateId == null) {
                            stateError.setVisibility(View.VISIBLE);
                            isError = true;
                        }
                    }
                }

                if (!isError) {
                    List<Pair<String, String>> postList = new ArrayList<>();

                    // Values are paired with keys by index, so each edit text's text lands under
                    // the key at the same position.
                    for (int i = 0; i < textInputLayoutList.size(); i++) {
                        EditText editText = editTextList.get(i);

                        // Of the nine keys, only first_name, last_name and telephone pass this
                        // filter in edit mode; username, password, confirm_password, email,
                        // address1 and postcode are not sent.
                        if (isEdit) {
                            if (!keys[i].equals("username") && !keys[i].equals("password") && !keys[i].equals("confirm_password") && !keys[i].equals("email") && !keys[i].equals("address1") && !keys[i].equals("postcode")) {
                                postList.add(Pair.create(keys[i], editText.getText().toString()));
                            }
                        } else {
                            postList.add(Pair.create(keys[i], editText.getText().toString()));
                        }
                    }

                    // Fax is sent in both modes, even when empty.
                    postList.add(Pair.create("fax", faxEditText.getText().toString()));

                    // Edit request traced: first_name, last_name, telephone, fax, customer_id,
                    // firstname, lastname, seven pairs in all, with the names sent under both key
                    // spellings.
                    if (isEdit) {
                        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                        postList.add(Pair.create("firstname", firstNameEditText.getText().toString()));
                        postList.add(Pair.create("lastname", lastNameEditText.getText().toString()));

                        new GetData(postList).execute("https://shop.example/shop_api/editProfile.php");
                    } else {
                        // Sign-up request traced: the nine keyed fields, then fax, address2,
                        // country and region, thirteen pairs in all.
                        postList.add(Pair.create("address2", address2EditText.getText().toString()));
                        postList.add(Pair.create("country", countryId));
                        postList.add(Pair.create("region", stateId));

                        new GetData(postList).execute("https://shop.example/shop_api/addCustomer.php");
                    }
                }
                break;
            case R.id.activity_sign_up_state:
                // Same split as the country button: edit mode opens the address editor, sign-up
                // mode fetches a list.
                if (getIntent().getStringExtra("edit_profile") != null) {
                    Core.getInstance().getNavigator().startActivityForResult(this, AddEditAddressActivity.class, "address_data", gson.toJson(getAddressModel), Constant.EDIT_ADDRESS);
                } else {
                    // Requests the zones of the country picked in the country dialog; the response
                    // opens the state dialog.
                    List<Pair<String, String>> postList = new ArrayList<>();
                    postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                    postList.add(Pair.create("country_id", countryId));

                    new GetData(postList).execute("https://shop.example/shop_api/getZone.php");
                }
                break;
        }
    }

    /**
     * Queues the scroll on the scroll view so it runs after the current click handler returns,
     * then scrolls vertically to the field's top offset within its parent.
     */
    void scrollTo(final TextInputLayout field) {
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, field.getTop());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful address edit reloads the addresses, refreshing the fields and the
        // country and state ids; any other result leaves the form as it was.
        if (requestCode == Constant.EDIT_ADDRESS && resultCode == Constant.EDIT_ADDRESS_SUCCESS) {
            Snackbar.make(coordinatorLayout, R.string.update_address_successfully, Snackbar.LENGTH_LONG).show();

            List<Pair<String, String>> postList = new ArrayList<>();
            postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));

            new GetData(postList).execute("https://shop.example/shop_api/getAddress.php");
        }
    }

    /**
     * One instance per request: construct it with the form pairs, then execute it with the URL.
     * The URL decides the handler in onPostExecute by exact string match, so a URL must equal one
     * of the case labels there to get any handling.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        /**
         * Written in doInBackground and read in onPostExecute, where it selects the response
         * handler.
         */
        private String url;
        private ProgressDialog progressDialog;
        private List<Pair<String, String>> postList;

        GetData(List<Pair<String, String>> postList) {
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable spinner blocks the screen for the whole request; each request in
            // the sign-up chain (customer, barcode, login) shows its own.
            progressDialog = new ProgressDialog(SignUpActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            // Only the first parameter is used; execute is always called with a single URL here.
            url = params[0];

            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList);

            // Any exception while reading the status or body, including a null response or body,
            // becomes HTTP_UNKNOWN with an empty body instead of escaping the worker thread.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> response) {
            super.onPostExecute(response);

            // Dismissed first, so the spinner is gone before any dialog, snackbar, follow-up
            // request or finish below.
            progressDialog.dismiss();

            // The response pair is passed along with a listener; the onConnected branch that runs
            // is chosen by the URL this task posted to, and onError shows the given message.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String json) {
                    switch (url) {
                        // Sign-up result: a null parse result shows nothing at all.
                        case "https://shop.example/shop_api/addCustomer.php":
                            AddCustomerModel addCustomerModel = gson.fromJson(json, AddCustomerModel.class);
                            if (addCustomerModel != null) {
                                // Status 1 means the account was created, 2 means the username is
                                // taken, and any other value is a generic registration failure.
                                switch (addCustomerModel.status) {
                                    case 1:
                                        List<Pair<String, String>> postList = new ArrayList<>();
                                        postList.add(Pair.create("username", usernameEditText.getText().toString()));
                                        postList.add(Pair.create("password", passwordEditText.getText().toString()));

                                        // Starts the barcode step with the same form credentials;
                                        // login follows only after a barcode has been saved.
                                        new GetData(postList).execute("https://shop.example/index.php?route=api/coin/generateBarcode");
                                        break;
                                    case 2:
                                        Snackbar.make(coordinatorLayout, R.string.username_taken, Snackbar.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Snackbar.make(coordinatorLayout, R.string.registration_failed, Snackbar.LENGTH_LONG).show();
                                        break;
                                }
                            }
                            break;
                        // Country list: adapter positions match list positions, so the dialog's
                        // which index picks the matching name and id.
                        case "https://shop.example/shop_api/getCountry.php":
                            Type type = new TypeToken<ArrayList<GetCountryModel>>() {
                            }.getType();
                            final List<GetCountryModel> getCountryModels = gson.fromJson(json, type);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                            builder.setTitle(R.string.select_one);
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SignUpActivity.this, android.R.layout.select_dialog_singlechoice);
                            for (int i = 0; i < getCountryModels.size(); i++) {
                                arrayAdapter.add(getCountryModels.get(i).name);
                            }
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    country.setText(getCountryModels.get(which).name);
                                    country.setTextColor(Color.BLACK);
                                    countryId = getCountryModels.get(which).country_id;
                                    // A country id now exists, so the state button is enabled for
                                    // the zone request.
                                    state.setEnabled(true);
                                }
                            });
                            builder.show();
                            break;
                        // Zone list, handled like the country list; the chosen zone's id becomes
                        // stateId.
                        case "https://shop.example/shop_api/getZone.php":
                            Type zoneListType = new TypeToken<ArrayList<GetZoneModel>>() {
                            }.getType();
                            final List<GetZoneModel> getZoneModels = gson.fromJson(json, zoneListType);
                            AlertDialog.Builder zoneBuilder = new AlertDialog.Builder(SignUpActivity.this);
                            zoneBuilder.setTitle(getString(R.string.select_one));
                            final ArrayAdapter<String> zoneAdapter = new ArrayAdapter<>(SignUpActivity.this, android.R.layout.select_dialog_singlechoice);
                            for (int i = 0; i < getZoneModels.size(); i++) {
                                zoneAdapter.add(getZoneModels.get(i).name);
                            }
                            zoneBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            zoneBuilder.setAdapter(zoneAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    state.setText(getZoneModels.get(which).name);
                                    state.setTextColor(Color.BLACK);
                                    stateId = getZoneModels.get(which).zone_id;
                                }
                            });
                            zoneBuilder.show();
                            break;
                        // Barcode step: it needs error false and a non-empty barcode, and either
                        // failure shows the invalid-login message and ends the chain before login.
                        case "https://shop.example/index.php?route=api/coin/generateBarcode":
                            GenerateBarcodeModel generateBarcodeModel = gson.fromJson(json, GenerateBarcodeModel.class);
                            if (!generateBarcodeModel.error) {
                                if (generateBarcodeModel.data != null && !generateBarcodeModel.data.barcode.isEmpty()) {
                                    SharedPref.getInstance(SignUpActivity.this).saveBarcode(generateBarcodeModel.data.barcode);

                                    List<Pair<String, String>> loginPostList = new ArrayList<>();
                                    loginPostList.add(Pair.create("username", usernameEditText.getText().toString()));
                                    loginPostList.add(Pair.create("password", passwordEditText.getText().toString()));

                                    // Logs in with the credentials just registered, so the new
                                    // account is signed in without a separate login screen.
                                    new GetData(loginPostList).execute("https://shop.example/shop_api/login.php");
                                } else {
                                    Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                            }
                            break;
                        // Login step: any response that contains "invalid" in any letter case
                        // counts as a failed login before parsing.
                        case "https://shop.example/shop_api/login.php":
                            if (json.toLowerCase().contains("invalid")) {
                                Snackbar.make(coordinatorLayout, R.string.invalid_login, Snackbar.LENGTH_LONG).show();
                            } else {
                                LoginModel loginModel = gson.fromJson(json, LoginModel.class);
                                // The form credentials are stored AES-encrypted on the first
                                // customer entry; if encryption throws, the error is printed and
                                // the account is still saved without them.
                                try {
                                    LoginModel.CustomerModel customerModel = loginModel.customer.get(0);
                                    customerModel.loginUsername = AESCrypt.encrypt(usernameEditText.getText().toString());
                                    customerModel.loginPassword = AESCrypt.encrypt(passwordEditText.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Saves the whole login model, sets the customer id from the first
                                // entry, then restarts the app from SplashActivity.
                                SharedPref.getInstance(SignUpActivity.this).saveAccount(gson.toJson(loginModel));

                                Core.getInstance().getDataHolder().setCustomerId(loginModel.customer.get(0).customer_id);

                                Core.getInstance().getNavigator().restartApp(SignUpActivity.this, SplashActivity.class);
                            }
                            break;
                        // Address load: an empty list changes nothing on the form.
                        case "https://shop.example/shop_api/getAddress.php":
                            Type addressListType = new TypeToken<ArrayList<GetAddressModel>>() {
                            }.getType();
                            List<GetAddressModel> getAddressModels = gson.fromJson(json, addressListType);

                            if (getAddressModels.size() != 0) {
                                // The loop does not stop at the first match, so if several entries
                                // are marked default, the last one fills the form and
                                // getAddressModel.
                                for (GetAddressModel getAddressModel : getAddressModels) {
                                    // Only the default address fills the form
                                    if (getAddressModel.Default == 1) {
                                        SignUpActivity.this.getAddressModel = getAddressModel;

                                        address1EditText.setText((getAddressModel.address_1 == null || getAddressModel.address_1.isEmpty()) ? "" : getAddressModel.address_1);
                                        address2EditText.setText((getAddressModel.address_2 == null || getAddressModel.address_2.isEmpty()) ? "" : getAddressModel.address_2);
                                        postcodeEditText.setText((getAddressModel.postcode == null || getAddressModel.postcode.isEmpty()) ? "" : getAddressModel.postcode);

                                        // Cursors are hidden because in edit mode these fields
                                        // only open the address editor when tapped.
                                        address1EditText.setCursorVisible(false);
                                        address2EditText.setCursorVisible(false);
                                        postcodeEditText.setCursorVisible(false);

                                        // The country and state text and ids are set only when the
                                        // names are present; otherwise earlier values stay.
                                        if (getAddressModel.country_name != null && !getAddressModel.country_name.isEmpty()) {
                                            country.setText(getAddressModel.country_name);
                                            country.setTextColor(Color.BLACK);
                                            countryId = getAddressModel.country_id;
                                        }

                                        if (getAddressModel.zone_name != null && !getAddressModel.zone_name.isEmpty()) {
                                            state.setText(getAddressModel.zone_name);
                                            state.setTextColor(Color.BLACK);
                                            stateId = getAddressModel.zone_id;
                                        }
                                    }
                                }
                            }
                            break;
                        // Profile update: status 1 returns RESULT_OK to the caller and closes the
                        // screen; any other status shows the server's message.
                        case "https://shop.example/shop_api/editProfile.php":
                            CoreModel coreModel = gson.fromJson(json, CoreModel.class);
                            if (coreModel.status == 1) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Snackbar.make(coordinatorLayout, coreModel.message, Snackbar.LENGTH_LONG).show();
                            }
                            break;
                    }
                }

                // Failures reported by the connection are shown as a long snackbar with the given
                // message.
                @Override
                public void onError(String message) {
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, response);
        }
    }
}
