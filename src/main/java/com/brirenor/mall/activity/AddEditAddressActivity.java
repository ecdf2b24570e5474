/*
 * A form screen that either creates a shipping address or edits one passed in as JSON, then posts
 * it to the store's web API. Tapping the country or state card fetches a list from the server and
 * shows a single-choice dialog that fills countryId and zoneId. Submit checks the fields in order,
 * asks for confirmation, then posts. Every request runs in the inner AsyncTask, which hands its
 * result to NetConnection with a listener that branches on the request URL. The URL strings in
 * onClick and in that listener must therefore match exactly. A successful add or edit sets a
 * result code and finishes.
 */
package com.brirenor.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetAddressModel;
import com.brirenor.mall.models.GetCountryModel;
import com.brirenor.mall.models.GetZoneModel;
import com.brirenor.mall.net.NetConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class AddEditAddressActivity extends AppCompatActivity implements View.OnClickListener {

  private CoordinatorLayout coordinatorLayout;
  private EditText firstName, lastName, company, address1, address2, city, postcode;
  private TextView country, state;

  private Gson gson;

  /**
   * True only when an address_data extra arrived. It picks the edit endpoint and adds function_id
   * and address_id to the post.
   */
  private boolean isEditAddress;

  /**
   * These ids are what the server receives. countryId must be set before zones can be fetched, and
   * zoneId is cleared whenever a different country is picked.
   */
  private String addressId, countryId, zoneId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    gson = new Gson();

    setContentView(R.layout.activity_add_address);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    coordinatorLayout = findViewById(R.id.activity_add_address_coordinator_layout);
    firstName = findViewById(R.id.activity_add_address_first_name);
    lastName = findViewById(R.id.activity_add_address_last_name);
    company = findViewById(R.id.activity_add_address_company);
    address1 = findViewById(R.id.activity_add_address_address_1);
    address2 = findViewById(R.id.activity_add_address_address_2);
    city = findViewById(R.id.activity_add_address_city);
    postcode = findViewById(R.id.activity_add_address_postcode);

    CardView countryCardView = findViewById(R.id.activity_add_address_country_card_view);
    country = findViewById(R.id.activity_add_address_country);

    CardView stateCardView = findViewById(R.id.activity_add_address_state_card_view);
    state = findViewById(R.id.activity_add_address_state);

    TextView submit = findViewById(R.id.activity_add_address_submit);

    countryCardView.setOnClickListener(this);
    stateCardView.setOnClickListener(this);
    submit.setOnClickListener(this);

    // A JSON address from the caller switches the screen into edit mode and prefills every field.
    // Without it the form starts empty and the ids stay null.
    String addressData = getIntent().getStringExtra("address_data");
    if (addressData != null) {
      isEditAddress = true;

      GetAddressModel getAddressModel = gson.fromJson(addressData, GetAddressModel.class);

      firstName.setText(getAddressModel.firstname);
      lastName.setText(getAddressModel.lastname);
      company.setText(getAddressModel.company);
      address1.setText(getAddressModel.address_1);
      address2.setText(getAddressModel.address_2);
      city.setText(getAddressModel.city);
      postcode.setText(getAddressModel.postcode);

      country.setText(getAddressModel.country_name);
      countryId = getAddressModel.country_id;

      state.setText(getAddressModel.zone_name);
      // The country is already known in edit mode, so the state picker is usable at once.
      state.setEnabled(true);
      zoneId = getAddressModel.zone_id;

      addressId = getAddressModel.address_id;

      submit.setText(getString(R.string.update_address));
      actionBar.setTitle(getString(R.string.update_address));
    } else {
      submit.setText(getString(R.string.add_address_2));
      actionBar.setTitle(getString(R.string.add_address_2));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.activity_add_address_country_card_view:
        List<Pair<String, String>> postList = new ArrayList<>();
        // The country list request posts only the customer id.
        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));

        new GetData(postList).execute("https://store.example/store_api/getCountry.php");
        break;
      case R.id.activity_add_address_state_card_view:
        // Clears any earlier country error before checking again.
        country.setError(null);
        // Zones are fetched per country, so without a country id no request is sent and the
        // country field shows an error instead.
        if (countryId == null || countryId.isEmpty()) {
          country.setError(getString(R.string.please_select_country_first));
        } else {
          List<Pair<String, String>> postList2 = new ArrayList<>();
          postList2.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
          postList2.add(Pair.create("country_id", countryId));

          new GetData(postList2).execute("https://store.example/store_api/getZone.php");
        }
        break;
      case R.id.activity_add_address_submit:
        // Fields are checked top to bottom. The first empty one gets an error, and break leaves
        // the switch, so at most one new error appears per tap and no dialog or request follows.
        // Fields passed on the way have their old errors cleared.
        if (firstName.getText().toString().isEmpty()) {
          firstName.setError(getString(R.string.first_name_is_empty));
          break;
        } else {
          firstName.setError(null);
        }

        if (lastName.getText().toString().isEmpty()) {
          lastName.setError(getString(R.string.last_name_is_empty));
          break;
        } else {
          lastName.setError(null);
        }

        if (company.getText().toString().isEmpty()) {
          company.setError(getString(R.string.company_is_empty));
          break;
        } else {
          company.setError(null);
        }

        if (address1.getText().toString().isEmpty()) {
          address1.setError(getString(R.string.address_1_is_empty));
          break;
        } else {
          address1.setError(null);
        }

        if (address2.getText().toString().isEmpty()) {
          address2.setError(getString(R.string.address_2_is_empty));
          break;
        } else {
          address2.setError(null);
        }

        if (city.getText().toString().isEmpty()) {
          city.setError(getString(R.string.city_is_empty));
          break;
        } else {
          city.setError(null);
        }

        if (postcode.getText().toString().isEmpty()) {
          postcode.setError(getString(R.string.postcode_is_empty));
          break;
        } else {
          postcode.setError(null);
        }

        // Country and region are checked by id rather than by the displayed text, since the ids
        // are what get posted.
        if (countryId == null || countryId.isEmpty()) {
          country.setError(getString(R.string.country_is_empty));
          break;
        } else {
          country.setError(null);
        }

        if (zoneId == null || zoneId.isEmpty()) {
          state.setError(getString(R.string.region_is_empty));
          break;
        } else {
          state.setError(null);
        }

        // Lists every field value, one per line, under the question, so the user can check the
        // address before it is sent.
        final String message = getString(R.string.are_you_sure_want_to_add_this_address) + "\n" +
                firstName.getText().toString() + "\n" +
                lastName.getText().toString() + "\n" +
                company.getText().toString() + "\n" +
                address1.getText().toString() + "\n" +
                address2.getText().toString() + "\n" +
                city.getText().toString() + "\n" +
                postcode.getText().toString() + "\n" +
                country.getText().toString() + "\n" +
                state.getText().toString();

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Built inside the Yes handler, so it reads the field values as they are at
                    // the moment of confirmation.
                    List<Pair<String, String>> addressPostList = new ArrayList<>();
                    addressPostList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                    addressPostList.add(Pair.create("first_name", firstName.getText().toString()));
                    addressPostList.add(Pair.create("last_name", lastName.getText().toString()));
                    addressPostList.add(Pair.create("company", company.getText().toString()));
                    addressPostList.add(Pair.create("address1", address1.getText().toString()));
                    addressPostList.add(Pair.create("address2", address2.getText().toString()));
                    addressPostList.add(Pair.create("city", city.getText().toString()));
                    addressPostList.add(Pair.create("postcode", postcode.getText().toString()));
                    addressPostList.add(Pair.create("country_id", countryId));
                    addressPostList.add(Pair.create("zone_id", zoneId));

                    // Edit requests post the same fields plus function_id "3" and the stored
                    // address id to a separate endpoint. New addresses go to the add endpoint with
                    // no address id.
                    if (isEditAddress) {
                      addressPostList.add(Pair.create("function_id", "3"));
                      addressPostList.add(Pair.create("address_id", addressId));

                      new GetData(addressPostList).execute("https://store.example/store_api/editAddress.php");
                    } else {
                      new GetData(addressPostList).execute("https://store.example/store_api/addAddress.php");
                    }
                  }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
                .show();
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs one form POST off the main thread behind a modal spinner. It then passes the status code
   * and body, together with a listener, to NetConnection; the listener's onConnected reacts
   * according to which URL was requested.
   */
  private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
    private ProgressDialog progressDialog;
    private List<Pair<String, String>> postList;
    /**
     * Saved in doInBackground and read later in onConnected to decide how the response is handled.
     */
    private String url;

    GetData(List<Pair<String, String>> list) {
      postList = list;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(AddEditAddressActivity.this);
      progressDialog.setMessage(getString(R.string.loading));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      // Not cancelable, so the form cannot be touched until the request returns.
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... strings) {
      // Only the first argument is used; every execute call here passes exactly one URL.
      url = strings[0];

      Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], postList);

      try {
        // Any exception while reading the reply, for example from a null response or body, is
        // turned into HTTP_UNKNOWN with an empty body rather than escaping the task.
        return Pair.create(response.code(), response.body().string());
      } catch (Exception e) {
        return Pair.create(NetConnection.HTTP_UNKNOWN, "");
      }
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
      super.onPostExecute(result);
      // Dismissed before the result is handled, so the picker dialogs and Snackbars that follow
      // are not hidden behind the spinner.
      progressDialog.dismiss();
      Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
        @Override
        public void onConnected(String result) {
          // The switch compares strings, so a URL that matches no case is silently ignored.
          switch (url) {
            case "https://store.example/store_api/getCountry.php":
              Type countryType = new TypeToken<ArrayList<GetCountryModel>>() {
              }.getType();
              final List<GetCountryModel> countryModels = gson.fromJson(result, countryType);

              AlertDialog.Builder countryBuilder = new AlertDialog.Builder(AddEditAddressActivity.this);
              countryBuilder.setTitle(R.string.select_one);
              final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                      AddEditAddressActivity.this,
                      android.R.layout.select_dialog_singlechoice);
              // Adapter positions follow list order, so the index the dialog reports maps straight
              // back into countryModels.
              for (int x = 0; x < countryModels.size(); x++) {
                arrayAdapter.add(countryModels.get(x).name);
              }
              countryBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });

              countryBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  country.setText(countryModels.get(which).name);
                  // Picking a country enables the state picker. A zone chosen for another country
                  // is dropped, so a new one must be picked.
                  if (!countryModels.get(which).country_id.equals(countryId)) {
                    zoneId = null;
                    state.setText("");
                  }
                  // Assigned only after the comparison above, which needs the previous id to
                  // detect a change of country.
                  countryId = countryModels.get(which).country_id;

                  state.setEnabled(true);
                }
              });
              countryBuilder.show();
              break;
            case "https://store.example/store_api/getZone.php":
              Type zoneType = new TypeToken<ArrayList<GetZoneModel>>() {
              }.getType();
              // Each entry supplies a display name for the adapter and the zone_id that is posted
              // on submit.
              final List<GetZoneModel> zoneModels = gson.fromJson(result, zoneType);

              AlertDialog.Builder stateBuilder = new AlertDialog.Builder(AddEditAddressActivity.this);
              stateBuilder.setTitle(getString(R.string.select_one));
              final ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(
                      AddEditAddressActivity.this,
                      android.R.layout.select_dialog_singlechoice);
              // As with countries, adapter position equals list index, so the selected index is
              // used directly on zoneModels.
              for (int x = 0; x < zoneModels.size(); x++) {
                stateAdapter.add(zoneModels.get(x).name);
              }
              stateBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });

              stateBuilder.setAdapter(stateAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  state.setText(zoneModels.get(which).name);
                  // Only the id travels to the server; the name is just what the user sees.
                  zoneId = zoneModels.get(which).zone_id;
                }
              });
              stateBuilder.show();
              break;
            case "https://store.example/store_api/addAddress.php":
              // The add endpoint signals success with a body of exactly "1". Any other body, such
              // as "0" or an empty string after a failed read, counts as failure and leaves the
              // form filled so it can be resent.
              if (result.equals("1")) {
                firstName.setText("");
                lastName.setText("");
                company.setText("");
                address1.setText("");
                address2.setText("");
                city.setText("");
                postcode.setText("");

                country.setText("");
                state.setText("");
              }

              if (result.equals("1")) {
                Snackbar.make(coordinatorLayout, R.string.add_address_success, Snackbar.LENGTH_LONG).show();
                // The caller learns of success through this result code. The Snackbar is shown
                // just before finish() closes the screen.
                setResult(Constant.ADD_ADDRESS_SUCCESS);
                finish();
              } else {
                Snackbar.make(coordinatorLayout, R.string.add_address_failed, Snackbar.LENGTH_LONG).show();
              }
              break;
            case "https://store.example/store_api/editAddress.php":
              // The edit reply is judged more loosely: any body containing "success" in any letter
              // case, such as "Success: updated", counts as done.
              if (result.toLowerCase().contains("success")) {
                setResult(Constant.EDIT_ADDRESS_SUCCESS);
                finish();
              } else {
                Snackbar.make(coordinatorLayout, R.string.update_address_failed, Snackbar.LENGTH_LONG).show();
              }
              break;
          }
        }

        @Override
        public void onError(String message) {
          // The message text comes from NetConnection and is shown unchanged.
          Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        }
      }, result);
    }
  }

}
