/*
 * Lets the user choose a store and a language from lists fetched over the network, and opens a
 * help page. onCreate shows the saved choices, which SharedPref holds as JSON, and falls back to
 * the Default string when nothing is saved. Tapping the store or language row starts GetData,
 * which posts a form on a worker thread and passes the status code and body to NetConnection
 * together with a listener. The listener's onConnected picks a single-choice dialog by request
 * URL. A pick saves the chosen model as JSON and sets isSettingChanged, so leaving the screen by
 * home or back restarts the app at SplashActivity.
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
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.enums.Web;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetLanguageModel;
import com.brirenor.mall.models.GetStoreModel;
import com.brirenor.mall.net.NetConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout storeLayout, languageLayout, faqLayout;
    private TextView storeText, languageText;
    /**
     * Shared by onCreate, which parses saved choices, and by the dialogs, which parse the fetched
     * lists and serialize the picked item.
     */
    Gson gson;
    /**
     * Set to true only by a pick in the store or language dialog, and never reset while this
     * activity lives. Home and back both read it to decide whether to restart the app.
     */
    private boolean isSettingChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.action_settings));
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_setting_coordinator_layout);
        storeLayout = (LinearLayout) findViewById(R.id.activity_setting_store_layout);
        storeText = (TextView) findViewById(R.id.activity_setting_store);
        languageLayout = (LinearLayout) findViewById(R.id.activity_setting_language_layout);
        languageText = (TextView) findViewById(R.id.activity_setting_language);
        faqLayout = (LinearLayout) findViewById(R.id.activity_setting_faq_layout);
        TextView version = (TextView) findViewById(R.id.activity_setting_version);

        storeLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);

        // An empty string means no store has been saved, so the label shows the Default text
        // instead of a parsed name.
        String storeStr = SharedPref.getInstance(this).getStore();
        if (!storeStr.isEmpty()) {
            GetStoreModel item = gson.fromJson(storeStr, GetStoreModel.class);
            storeText.setText(item.name);
        } else {
            storeText.setText(R.string.Default);
        }
        // Same rule as the store. The saved language is read once for the check and again for
        // parsing.
        if (!SharedPref.getInstance(this).getLanguage().isEmpty()) {
            GetLanguageModel item = gson.fromJson(SharedPref.getInstance(this).getLanguage(), GetLanguageModel.class);
            languageText.setText(item.name);
        } else {
            languageText.setText(getString(R.string.Default));
        }
        // The version label is fixed text and is not read from the package info.
        version.setText("v2.0.0");
    }

    /**
     * Each instance runs one form post. The list holds the form fields, and url records which
     * endpoint was called so onPostExecute can pick the matching dialog.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private ProgressDialog progressDialog;
        private List<Pair<String, String>> list;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the worker thread's
         * writes visible to the UI-thread callback.
         */
        private String url;

        public GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SettingActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // A non-cancelable dialog blocks further taps on the rows until the result arrives, so
            // the UI cannot start a second request at the same time.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            url = strings[0];
            // Runs off the main thread. The first execute argument is the endpoint, and the stored
            // list becomes the form body.
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], this.list);
            try {
                // The body is read as a string here, while still on the worker thread. Any
                // exception, including a null response or body, becomes HTTP_UNKNOWN with an empty
                // body.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The listener and the code/body pair go to NetConnection together. Its handling
            // decides whether onConnected or onError runs.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String data) {
                    // Branches on the exact URL string passed to execute in onClick. A URL that
                    // matches no case falls to default, and the response is dropped.
                    switch (url) {
                        case "https://shop.example/shop_api/getStore.php":
                            Type storeListType = new TypeToken<ArrayList<GetStoreModel>>() {
                            }.getType();
                            final List<GetStoreModel> storeModels = gson.fromJson(data, storeListType);
                            // Only the stores that pass the filter below go into models, in the
                            // same order as the adapter rows. Dialog positions therefore index
                            // models, not storeModels. For example, if stores 0 and 2 of three
                            // pass, tapping row 1 selects storeModels entry 2.
                            final List<GetStoreModel> models = new ArrayList<>();
                            AlertDialog.Builder storeBuilder = new AlertDialog.Builder(SettingActivity.this);
                            storeBuilder.setTitle(getString(R.string.select_one));
                            final ArrayAdapter<String> storeAdapter = new ArrayAdapter<>(SettingActivity.this, android.R.layout.select_dialog_singlechoice);
                            for (int i = 0; i < storeModels.size(); i++) {
                                GetStoreModel item = storeModels.get(i);
                                // Stores served from a mobile-site address are left out
                                if (!item.url.contains("https://m.")) {
                                    models.add(item);
                                    storeAdapter.add(item.name);
                                }
                            }
                            storeBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // Tapping a row saves the chosen store as JSON, marks the settings
                            // changed and updates the label at once. The app is not restarted
                            // until the user leaves this screen.
                            storeBuilder.setAdapter(storeAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GetStoreModel item = models.get(which);
                                    SharedPref.getInstance(SettingActivity.this).saveStore(gson.toJson(item));
                                    isSettingChanged = true;
                                    storeText.setText(item.name);
                                }
                            });
                            storeBuilder.show();
                            break;
                        case "https://shop.example/shop_api/getLanguage.php":
                            Type languageListType = new TypeToken<ArrayList<GetLanguageModel>>() {
                            }.getType();
                            // Languages are not filtered, so the dialog position indexes
                            // languageModels directly.
                            final List<GetLanguageModel> languageModels = gson.fromJson(data, languageListType);
                            AlertDialog.Builder languageBuilder = new AlertDialog.Builder(SettingActivity.this);
                            languageBuilder.setTitle(getString(R.string.select_one));
                            final ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(SettingActivity.this, android.R.layout.select_dialog_singlechoice);
                            for (int i = 0; i < languageModels.size(); i++) {
                                GetLanguageModel item = languageModels.get(i);
                                languageAdapter.add(item.name);
                            }
                            languageBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // Mirrors the store pick: it saves the language as JSON, sets the
                            // change flag and shows the new name.
                            languageBuilder.setAdapter(languageAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GetLanguageModel item = languageModels.get(which);
                                    SharedPref.getInstance(SettingActivity.this).saveLanguage(gson.toJson(item));
                                    isSettingChanged = true;
                                    languageText.setText(item.name);
                                }
                            });
                            languageBuilder.show();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(String error) {
                    // Failures show only a Snackbar message. The labels and saved settings stay as
                    // they were.
                    Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                }
            }, result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_setting_store_layout:
                // Both list requests post an empty form.
                List<Pair<String, String>> list = new ArrayList<>();
                new GetData(list).execute("https://shop.example/shop_api/getStore.php");
                break;
            case R.id.activity_setting_language_layout:
                List<Pair<String, String>> languagePostList = new ArrayList<>();
                new GetData(languagePostList).execute("https://shop.example/shop_api/getLanguage.php");
                break;
            case R.id.activity_setting_faq_layout:
                List<Pair<String, String>> faqExtras = new ArrayList<>();
                // The help screen gets three extras: a title, the LOAD_URL mode name as type, and
                // the page address as web_content, which ProductDetailDescriptionActivity
                // receives.
                faqExtras.add(Pair.create("title", getString(R.string.help_center)));
                faqExtras.add(Pair.create("type", Web.LOAD_URL.name()));
                faqExtras.add(Pair.create("web_content", "https://help.shop.example/"));
                Core.getInstance().getNavigator().startActivity(this, ProductDetailDescriptionActivity.class, faqExtras);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After a change, the up arrow restarts the app instead of just going back. With
                // no change, it behaves like back.
                if (isSettingChanged) {
                    Core.getInstance().getNavigator().restartApp(SettingActivity.this, SplashActivity.class);
                } else {
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first. If a setting changed, the restart at SplashActivity
        // follows, so back and home end the same way.
        super.onBackPressed();
        if (isSettingChanged) {
            Core.getInstance().getNavigator().restartApp(SettingActivity.this, SplashActivity.class);
        }
    }
}
