/*
 * Shows the signed-in customer's profile and default address, and lets the user edit the profile,
 * change the password, and add, edit, delete or choose the default address. Every server call is a
 * form POST run in one of two AsyncTask classes: GetUser loads the customer first, and GetData
 * handles every other endpoint, branching in its reply handler on the URL it was run with. Replies
 * chain further requests: a loaded customer triggers an address fetch, and a deleted or edited
 * address reloads the customer and then the addresses. The activity fields hold the state these
 * replies share: the fetched address list, the default address id, the chosen index, and two flags
 * that decide what an address reply does.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.CoreModel;
import com.brirenor.mall.models.GetAddressModel;
import com.brirenor.mall.models.GetCustomerModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.AESCrypt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * The activity is its own click listener for every view it binds, and onClick tells them apart by
 * view id. The address area and the edit and delete buttons are not bound in onCreate; they are
 * bound or unbound later by address replies, depending on whether the customer has addresses and a
 * default.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The latest address list from the server, replaced by each address reply; selectedAddress
     * indexes into it, and the edit and delete actions read it.
     */
    List<GetAddressModel> addressModelList;

    Gson gson;
    /**
     * Tells the edit-address reply which request it answers: 1 for setting the default address, 2
     * for deleting one. It is read when the reply arrives, so it must still hold the value set
     * just before that request was started.
     */
    private int functionId;
    /**
     * Default address id taken from the customer record; the value "0" is treated as no default
     * chosen, and any other value is matched against address_id in the fetched list.
     */
    private String defaultAddressId;
    /**
     * Index into addressModelList of the address shown on screen. The edit and delete buttons act
     * on the address at this index.
     */
    private int selectedAddress;
    /**
     * Kept as a field so the change-password reply can close the dialog on success. On failure the
     * dialog stays open.
     */
    private AlertDialog changePasswordAlertDialog;
    private CoordinatorLayout coordinatorLayout;
    /**
     * First customer from the latest customer reply. Null until then, which keeps the
     * profile-details tap from opening the editor.
     */
    private GetCustomerModel getCustomerModel;
    /**
     * Main spinner, hidden together with showing topLayout once the first customer reply holds a
     * record.
     */
    private ProgressBar progressBar;
    private ProgressBar addressProgressBar;
    private LinearLayout topLayout;
    private LinearLayout addressLayout;
    private TextView name;
    private TextView username;
    private TextView contact;
    private TextView email;
    private TextView address;
    Button update;
    Button delete;
    /**
     * False means the next address reply is an initial load that shows the default address. True
     * means the address list was asked for by a tap on the address area, so the reply opens a
     * chooser, or picks the first address when isNoAddress is set.
     */
    private boolean isGetAddressList;
    /**
     * Set when an address reply comes back empty. The next address reply after it auto-selects the
     * first address as the default and clears the flag.
     */
    private boolean isNoAddress;
    /**
     * Kept as a field because the change-password reply reads the new password after the dialog's
     * listener has returned, and stores it encrypted in the saved account.
     */
    private TextInputEditText newPassword;
    /**
     * The request shown under the progress dialog, if any. The dialog is modal, so there is at
     * most one at a time.
     */
    private GetData loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gson is created before any request starts because every reply handler and every screen
        // hand-off uses it to convert between JSON and the model classes.
        super.onCreate(savedInstanceState);
        gson = new Gson();
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.profile);
        }
        coordinatorLayout = findViewById(R.id.activity_profile_coordinator_layout);
        RelativeLayout userDetailsLayout = findViewById(R.id.activity_profile_user_details_layout);
        TextView updatePassword = findViewById(R.id.activity_profile_update_password);

        addressLayout = findViewById(R.id.activity_profile_address_layout);
        address = findViewById(R.id.activity_profile_address);
        Button addAddress = findViewById(R.id.activity_profile_add_address);
        update = findViewById(R.id.activity_profile_edit_address);
        delete = findViewById(R.id.activity_profile_delete_address);
        TextView transaction = findViewById(R.id.activity_profile_transaction);
        name = findViewById(R.id.activity_profile_name);
        username = findViewById(R.id.activity_profile_username);
        contact = findViewById(R.id.activity_profile_contact);
        email = findViewById(R.id.activity_profile_email);
        topLayout = findViewById(R.id.activity_profile_top_layout);
        progressBar = findViewById(R.id.activity_profile_progress_bar);
        addressProgressBar = findViewById(R.id.activity_profile_address_progress_bar);

        // Only these four views are bound here. The address area and the edit and delete buttons
        // get their listener later from the address reply, so they stay inert until addresses are
        // known.
        updatePassword.setOnClickListener(this);
        userDetailsLayout.setOnClickListener(this);
        addAddress.setOnClickListener(this);
        transaction.setOnClickListener(this);

        // The first load goes through GetUser, which fills the profile fields and then starts the
        // first address fetch, so the address section depends on this request succeeding.
        List<Pair<String, String>> postList = new ArrayList<>();
        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        new GetUser(postList).execute("https://shop.example/shop_api/getCustomer.php");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_profile_transaction:
                Core.getInstance().getNavigator().startActivity(this, TransactionHistoryActivity.class, "", "");
                break;
            case R.id.activity_profile_edit_address:
                // Opens the address editor with the shown address serialized as JSON under
                // "address_data". A success result triggers a customer reload in onActivityResult.
                GetAddressModel getAddressModel = addressModelList.get(selectedAddress);
                Core.getInstance().getNavigator().startActivityForResult(this, AddEditAddressActivity.class, "address_data", gson.toJson(getAddressModel), Constant.EDIT_ADDRESS);
                break;
            case R.id.activity_profile_delete_address:
                // The delete request is only sent after the user confirms. It carries function_id
                // "2", and functionId is set to match so the edit-address reply handles it as a
                // delete.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.are_you_sure_want_to_delete_this_address)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GetAddressModel getAddressModel = addressModelList.get(selectedAddress);
                                List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                                postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                postList.add(Pair.create("address_id", getAddressModel.address_id));
                                postList.add(Pair.create("function_id", "2"));
                                functionId = 2;
                                new GetData(postList).execute("https://shop.example/shop_api/editAddress.php");
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.activity_profile_update_password:
                // The password dialog is built fresh on each tap, and newPassword is re-pointed at
                // the new dialog's field, so the reply handler reads the password from the dialog
                // that sent the request.
                View passwordView = LayoutInflater.from(this).inflate(R.layout.layout_change_password, null, false);
                final TextInputLayout oldPasswordLayout = passwordView.findViewById(R.id.layout_change_password_old);
                final TextInputLayout newPasswordLayout = passwordView.findViewById(R.id.layout_change_password_new);
                final TextInputLayout newConfirmPasswordLayout = passwordView.findViewById(R.id.layout_change_password_new_confirm);
                final TextInputEditText oldPassword = passwordView.findViewById(R.id.layout_change_password_old_edit_text);
                newPassword = passwordView.findViewById(R.id.layout_change_password_new_edit_text);
                final TextInputEditText newConfirmPassword = passwordView.findViewById(R.id.layout_change_password_new_confirm_edit_text);

                // The positive button is given a null listener here and replaced in onShow. The
                // default handler would close the dialog on every press, even when validation
                // fails.
                changePasswordAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.change_password)
                        .setView(passwordView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                // The positive button is rebound so that failed validation keeps the dialog open
                changePasswordAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = changePasswordAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Earlier errors are cleared first, so only the rule that fails on
                                // this press is shown.
                                oldPasswordLayout.setError(null);
                                oldPasswordLayout.setErrorEnabled(false);
                                newPasswordLayout.setError(null);
                                newPasswordLayout.setErrorEnabled(false);
                                newConfirmPasswordLayout.setError(null);
                                newConfirmPasswordLayout.setErrorEnabled(false);

                                // Rules are checked in order and only the first failure is
                                // reported: empty fields, then a new password or confirmation
                                // under 4 characters, then a mismatch. For example, "abc" in both
                                // new fields stops at the length rule on the new-password field,
                                // while "abcd" and "abce" reach the mismatch rule on the
                                // confirmation field.
                                if (oldPassword.getText().toString().isEmpty()) {
                                    oldPasswordLayout.setError(getString(R.string.this_field_is_required));
                                } else if (newPassword.getText().toString().isEmpty()) {
                                    newPasswordLayout.setError(getString(R.string.this_field_is_required));
                                } else if (newConfirmPassword.getText().toString().isEmpty()) {
                                    newConfirmPasswordLayout.setError(getString(R.string.this_field_is_required));
                                } else if (newPassword.getText().toString().length() < 4) {
                                    newPasswordLayout.setError(getString(R.string.password_required_at_least_4_characters));
                                } else if (newConfirmPassword.getText().toString().length() < 4) {
                                    newConfirmPasswordLayout.setError(getString(R.string.password_required_at_least_4_characters));
                                } else if (!newPassword.getText().toString().equals(newConfirmPassword.getText().toString())) {
                                    newConfirmPasswordLayout.setError(getString(R.string.password_does_not_match));
                                } else {
                                    // All three fields are sent, including the confirmation. The
                                    // dialog is not closed here; the change-password reply closes
                                    // it only when the server reports success.
                                    List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                                    postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                    postList.add(Pair.create("old_password", oldPassword.getText().toString()));
                                    postList.add(Pair.create("password", newPassword.getText().toString()));
                                    postList.add(Pair.create("confirm", newConfirmPassword.getText().toString()));
                                    new GetData(postList).execute("https://shop.example/shop_api/changePassword.php");
                                }
                            }
                        });
                    }
                });
                changePasswordAlertDialog.show();
                break;
            case R.id.activity_profile_user_details_layout:
                // The profile editor is opened with an edit flag and the loaded customer as JSON.
                // Before the first customer reply arrives, the tap does nothing.
                if (getCustomerModel != null) {
                    List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                    postList.add(Pair.create("edit_profile", String.valueOf(true)));
                    postList.add(Pair.create("profile_data", gson.toJson(getCustomerModel)));
                    Core.getInstance().getNavigator().startActivityForResult(this, SignUpActivity.class, postList, Constant.EDIT_PROFILE_TASK);
                }
                break;
            case R.id.activity_profile_address_layout:
                // Reached only after an address reply has bound the address area. isGetAddressList
                // is true by then, so the reply opens the address chooser instead of redrawing the
                // default.
                List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                new GetData(postList).execute("https://shop.example/shop_api/getAddress.php");
                break;
            case R.id.activity_profile_add_address:
                // Opens the address editor with empty extras, which is the add case. The result is
                // handled in onActivityResult under ADD_ADDRESS.
                Core.getInstance().getNavigator().startActivityForResult(this, AddEditAddressActivity.class, "", "", Constant.ADD_ADDRESS);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is passed back to this screen's caller whenever an address was added. The
        // address list is only refetched when there were no addresses before; in that case the
        // reply makes the new address the default.
        if (requestCode == Constant.ADD_ADDRESS && resultCode == Constant.ADD_ADDRESS_SUCCESS) {
            setResult(Activity.RESULT_OK);
            if (isNoAddress) {
                address.setText(R.string.click_here_to_choose_a_default_address);
                // Setting the flag routes the coming address reply past the initial-load branch
                // and into the isNoAddress branch, which picks the first address as the default.
                isGetAddressList = true;

                List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                new GetData(postList).execute("https://shop.example/shop_api/getAddress.php");
            }
        } else if (requestCode == Constant.EDIT_ADDRESS && resultCode == Constant.EDIT_ADDRESS_SUCCESS) {

            // An edited address may be the default one, so the customer is reloaded through
            // GetData. Its reply stores the default id, resets isGetAddressList and then refetches
            // the addresses to redraw them.
            Snackbar.make(coordinatorLayout, R.string.update_address_successfully, Snackbar.LENGTH_LONG).show();
            List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
            postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
            new GetData(postList).execute("https://shop.example/shop_api/getCustomer.php");
        } else if (requestCode == Constant.EDIT_PROFILE_TASK && resultCode == Activity.RESULT_OK) {
            Snackbar.make(coordinatorLayout, R.string.update_profile_successfully, Snackbar.LENGTH_LONG).show();
            // The profile is reloaded with GetUser, which redraws the name and contact fields and
            // then fetches addresses. The flag is reset so that address reply is handled as an
            // initial load.
            isGetAddressList = false;

            List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
            postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
            new GetUser(postList).execute("https://shop.example/shop_api/getCustomer.php");
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running under its spinner ends with the screen: the spinner is closed
        // and the reply dropped.
        if (loading != null) {
            // cancel(true) stops onPostExecute from running, so a late reply cannot touch views of
            // a destroyed screen.
            loading.cancel(true);
            loading.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes the screen. Nothing is sent back beyond any
            // result already set.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the customer record without a progress dialog, fills the profile fields, and then
     * starts the first address fetch. It is used for the initial load and after the profile editor
     * reports success.
     */
    private class GetUser extends AsyncTask<String, Void, Pair<Integer, String>> {
        private List<Pair<String, String>> postList;

        GetUser(List<Pair<String, String>> postList) {
            this.postList = postList;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            // Runs on a background thread. The URL is the only parameter, and the form fields come
            // from the list passed in the constructor.
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList);
            // Any exception while reading the status code or body, including a missing response or
            // body, becomes HTTP_UNKNOWN with an empty body. The reply handler therefore always
            // receives a pair.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            // The status and body are passed to the network helper together with a listener. Its
            // onConnected receives the body text, and its onError receives a message that is shown
            // in a snackbar.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String jsonResult) {
                    // The reply is a JSON array of customers, and only the first entry is used. An
                    // empty array leaves the spinner showing, the top layout unchanged and no
                    // address fetch started.
                    Type listType = new TypeToken<ArrayList<GetCustomerModel>>() {
                    }.getType();
                    List<GetCustomerModel> getCustomerModelList = gson.fromJson(jsonResult, listType);
                    if (!getCustomerModelList.isEmpty()) {
                        topLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        getCustomerModel = getCustomerModelList.get(0);
                        name.setText(getCustomerModel.firstname + " " + getCustomerModel.lastname);
                        username.setText(getCustomerModel.username);
                        contact.setText(getCustomerModel.telephone);
                        email.setText(getCustomerModel.email);

                        // Saved before the address fetch starts, because the address reply reads
                        // defaultAddressId to find which address to show.
                        defaultAddressId = getCustomerModel.address_id;

                        List<Pair<String, String>> addressPostList = new ArrayList<Pair<String, String>>();
                        addressPostList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                        // The two-argument constructor sets the URL up front, so this fetch runs
                        // without a modal progress dialog. Its reply takes the initial-load branch
                        // as long as isGetAddressList is false.
                        new GetData("https://shop.example/shop_api/getAddress.php", addressPostList).execute("https://shop.example/shop_api/getAddress.php");
                    }
                }

                @Override
                public void onError(String error) {
                    Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                }
            }, result);
        }
    }

    /**
     * Runs any endpoint call other than the first customer load, and dispatches its reply on the
     * URL it was executed with. Requests started with the one-argument constructor show a modal,
     * non-cancelable spinner until the reply arrives.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private String url;
        private List<Pair<String, String>> postList;
        private ProgressDialog progressDialog;

        // A url given up front means the request runs without a progress dialog
        GetData(String url, List<Pair<String, String>> postList) {
            this.url = url;
            this.postList = postList;
        }

        /**
         * The URL stays null until doInBackground, and onPreExecute uses that null to decide that
         * a progress dialog is shown.
         */
        GetData(List<Pair<String, String>> postList) {
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (url == null) {
                progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Recorded so onDestroy can cancel this request and close its dialog if the screen
                // goes away first.
                loading = this;
            }
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            // Storing the executed URL here is what onPostExecute later switches on. Both
            // constructors end up with the same value, because every caller passes the same URL to
            // execute.
            this.url = params[0];
            Log.d("check", this.url);
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList);
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            // Requests made with the two-argument constructor have no dialog, which is why this
            // null check is needed.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String jsonResult) {

                    // The branch is chosen by exact string match against the endpoint URL. A URL
                    // that matches no case produces no reaction at all.
                    switch (url) {
                        case "https://shop.example/shop_api/getAddress.php": {
                            addressProgressBar.setVisibility(View.GONE);
                            Type listType = new TypeToken<ArrayList<GetAddressModel>>() {
                            }.getType();
                            // An address reply always replaces the list, so selectedAddress from
                            // an earlier list may point at a different address until one of the
                            // branches below sets it again.
                            addressModelList = gson.fromJson(jsonResult, listType);
                            if (addressModelList.size() != 0) {

                                if (!isGetAddressList) {
                                    isGetAddressList = true;
                                    addressLayout.setOnClickListener(ProfileActivity.this);
                                    // With default id "0", only a prompt is shown, and edit and
                                    // delete are left as they were. They are turned on once a
                                    // default is picked and the server confirms it.
                                    if (defaultAddressId.equals("0")) {
                                        address.setText(R.string.click_here_to_choose_a_default_address);
                                    } else {
                                        delete.setEnabled(true);
                                        delete.setOnClickListener(ProfileActivity.this);
                                        update.setEnabled(true);
                                        update.setOnClickListener(ProfileActivity.this);
                                        // Scans for the address whose id equals the default id,
                                        // and shows it as eight lines: name, company, both address
                                        // lines, city, postcode, zone and country. If no id
                                        // matches, the text and selectedAddress are left
                                        // unchanged.
                                        for (int i = 0; i < addressModelList.size(); i++) {
                                            if (defaultAddressId.equals(addressModelList.get(i).address_id)) {
                                                GetAddressModel getAddressModel = addressModelList.get(i);
                                                selectedAddress = i;
                                                address.setText(getAddressModel.firstname + " " + getAddressModel.lastname + "\n" +
                                                        getAddressModel.company + "\n" +
                                                        getAddressModel.address_1 + "\n" +
                                                        getAddressModel.address_2 + "\n" +
                                                        getAddressModel.city + "\n" +
                                                        getAddressModel.postcode + "\n" +
                                                        getAddressModel.zone_name + "\n" +
                                                        getAddressModel.country_name);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Reached after an address was added while the customer had
                                    // none. The first address in the list becomes the default
                                    // without asking the user.
                                    if (isNoAddress) {
                                        isNoAddress = false;
                                        // The address area was unbound while there was no address.
                                        addressLayout.setOnClickListener(ProfileActivity.this);
                                        GetAddressModel getAddressModel = addressModelList.get(0);
                                        selectedAddress = 0;
                                        address.setText(getAddressModel.firstname + " " + getAddressModel.lastname + "\n" +
                                                getAddressModel.company + "\n" +
                                                getAddressModel.address_1 + "\n" +
                                                getAddressModel.address_2 + "\n" +
                                                getAddressModel.city + "\n" +
                                                getAddressModel.postcode + "\n" +
                                                getAddressModel.zone_name + "\n" +
                                                getAddressModel.country_name);

                                        // The stored account JSON keeps the default address id on
                                        // its first customer entry, so it is updated to match
                                        // before the server is told. An empty stored account is
                                        // skipped.
                                        String loginData = SharedPref.getInstance(ProfileActivity.this).getAccount();
                                        if (!loginData.isEmpty()) {
                                            LoginModel loginModel = gson.fromJson(loginData, LoginModel.class);
                                            loginModel.customer.get(0).address_id = getAddressModel.address_id;
                                            SharedPref.getInstance(ProfileActivity.this).saveAccount(gson.toJson(loginModel));
                                        }

                                        // Sends function_id "1", and sets functionId to match, so
                                        // the edit-address reply enables edit and delete when the
                                        // server confirms the new default.
                                        List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                                        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                        postList.add(Pair.create("address_id", getAddressModel.address_id));
                                        postList.add(Pair.create("function_id", "1"));
                                        functionId = 1;
                                        new GetData(postList).execute("https://shop.example/shop_api/editAddress.php");
                                    } else {
                                        // A tap on the address area with addresses present opens a
                                        // single-choice list. Each row uses the same eight-line
                                        // format as the address text, and a row's position matches
                                        // its index in addressModelList.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                        builder.setTitle(getString(R.string.select_one));
                                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.select_dialog_singlechoice);
                                        for (int i = 0; i < addressModelList.size(); i++) {
                                            GetAddressModel getAddressModel = addressModelList.get(i);
                                            arrayAdapter.add(getAddressModel.firstname + " " + getAddressModel.lastname + "\n" +
                                                    getAddressModel.company + "\n" +
                                                    getAddressModel.address_1 + "\n" +
                                                    getAddressModel.address_2 + "\n" +
                                                    getAddressModel.city + "\n" +
                                                    getAddressModel.postcode + "\n" +
                                                    getAddressModel.zone_name + "\n" +
                                                    getAddressModel.country_name);
                                        }
                                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The picked position is used directly as the list
                                                // index. The picked address is shown and saved as
                                                // the default locally before the server is asked to
                                                // set it.
                                                GetAddressModel getAddressModel = addressModelList.get(which);
                                                selectedAddress = which;
                                                address.setText(getAddressModel.firstname + " " + getAddressModel.lastname + "\n" +
                                                        getAddressModel.company + "\n" +
                                                        getAddressModel.address_1 + "\n" +
                                                        getAddressModel.address_2 + "\n" +
                                                        getAddressModel.city + "\n" +
                                                        getAddressModel.postcode + "\n" +
                                                        getAddressModel.zone_name + "\n" +
                                                        getAddressModel.country_name);

                                                String loginData = SharedPref.getInstance(ProfileActivity.this).getAccount();
                                                if (!loginData.isEmpty()) {
                                                    LoginModel loginModel = gson.fromJson(loginData, LoginModel.class);
                                                    loginModel.customer.get(0).address_id = getAddressModel.address_id;
                                                    SharedPref.getInstance(ProfileActivity.this).saveAccount(gson.toJson(loginModel));
                                                }

                                                List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                                                postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                                postList.add(Pair.create("address_id", getAddressModel.address_id));
                                                postList.add(Pair.create("function_id", "1"));
                                                functionId = 1;
                                                new GetData(postList).execute("https://shop.example/shop_api/editAddress.php");
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            } else {
                                // With no addresses, edit, delete and the address area are all
                                // unbound and disabled, and isNoAddress marks that the next added
                                // address should become the default.
                                delete.setEnabled(false);
                                delete.setOnClickListener(null);
                                update.setEnabled(false);
                                update.setOnClickListener(null);
                                addressLayout.setOnClickListener(null);
                                isNoAddress = true;
                                address.setText(R.string.you_dont_have_any_address);
                            }
                            break;
                        }
                        case "https://shop.example/shop_api/editAddress.php": {
                            if (functionId == 1) {
                                // Success is detected by a case-insensitive search for "success"
                                // anywhere in the reply body. For example, a reply containing
                                // "Success" counts, and any other body shows the failure snackbar.
                                if (jsonResult.toLowerCase().contains("success")) {
                                    Snackbar.make(coordinatorLayout, R.string.change_default_address_successfully, Snackbar.LENGTH_LONG).show();

                                    delete.setEnabled(true);
                                    delete.setOnClickListener(ProfileActivity.this);
                                    update.setEnabled(true);
                                    update.setOnClickListener(ProfileActivity.this);
                                } else {
                                    Snackbar.make(coordinatorLayout, R.string.change_default_address_failed, Snackbar.LENGTH_LONG).show();
                                }
                            } else if (functionId == 2) {
                                // After a delete, the customer is reloaded first, since the
                                // server's default address may have changed. That reply then
                                // refetches the addresses and redraws the section.
                                if (jsonResult.toLowerCase().contains("success")) {
                                    List<Pair<String, String>> postList = new ArrayList<Pair<String, String>>();
                                    postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                    new GetData(postList).execute("https://shop.example/shop_api/getCustomer.php");

                                    Snackbar.make(coordinatorLayout, R.string.address_deleted_successfully, Snackbar.LENGTH_LONG).show();
                                    // The deleted address's text is cleared at once, so it is not
                                    // shown while the reload chain runs.
                                    address.setText("");
                                } else {
                                    Snackbar.make(coordinatorLayout, R.string.address_delete_failed, Snackbar.LENGTH_LONG).show();
                                }
                            }
                            break;
                        }
                        case "https://shop.example/shop_api/getCustomer.php": {
                            Type listType = new TypeToken<ArrayList<GetCustomerModel>>() {
                            }.getType();
                            List<GetCustomerModel> getCustomerModelList = gson.fromJson(jsonResult, listType);
                            if (!getCustomerModelList.isEmpty()) {
                                // The reply is a JSON array and only its first entry is used. An
                                // empty array stops the chain here, with no address refetch.
                                getCustomerModel = getCustomerModelList.get(0);
                                String loginData = SharedPref.getInstance(ProfileActivity.this).getAccount();
                                // An empty stored account is skipped.
                                if (!loginData.isEmpty()) {
                                    LoginModel loginModel = gson.fromJson(loginData, LoginModel.class);
                                    loginModel.customer.get(0).address_id = getCustomerModel.address_id;
                                    SharedPref.getInstance(ProfileActivity.this).saveAccount(gson.toJson(loginModel));
                                }

                                // The default id and the reset flag must both be in place before
                                // the address fetch below, so its reply takes the initial-load
                                // branch and shows the new default.
                                defaultAddressId = getCustomerModel.address_id;

                                isGetAddressList = false;

                                List<Pair<String, String>> addressPostList = new ArrayList<Pair<String, String>>();
                                addressPostList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                new GetData(addressPostList).execute("https://shop.example/shop_api/getAddress.php");
                            }
                            break;
                        }
                        case "https://shop.example/shop_api/changePassword.php": {
                            CoreModel coreModel = gson.fromJson(jsonResult, CoreModel.class);
                            // A status of 1 means success. Any other status shows the server's
                            // message in a toast and leaves the password dialog open for another
                            // try.
                            if (coreModel.status == 1) {
                                changePasswordAlertDialog.dismiss();

                                Snackbar.make(coordinatorLayout, R.string.change_password_successfully, Snackbar.LENGTH_LONG).show();
                                String loginData = SharedPref.getInstance(ProfileActivity.this).getAccount();
                                // An empty stored account is skipped.
                                if (!loginData.isEmpty()) {
                                    LoginModel loginModel = gson.fromJson(loginData, LoginModel.class);
                                    try {
                                        // The new password is encrypted and saved into the stored
                                        // account. If encryption throws, the stack trace is
                                        // printed and the account is saved with its previous
                                        // password value unchanged.
                                        loginModel.customer.get(0).loginPassword = AESCrypt.encrypt(newPassword.getText().toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    SharedPref.getInstance(ProfileActivity.this).saveAccount(gson.toJson(loginModel));
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), coreModel.message, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors from the network helper are shown as a long snackbar. The progress
                    // dialog was already dismissed above, so the screen stays usable.
                    Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                }
            }, result);
        }
    }
}
