/*
 * Shows a splash screen while it loads store, category and popup data and re-checks any saved
 * account, then opens MainActivity. carryOn picks a store, either the saved one or one the user
 * chooses from a server list, and prepData then starts parallel GetData tasks. Each task passes
 * its response to the shared net connection's listener, which branches on the task's URL. Each
 * counted success stores its body in a result field, raises getDataCount and queues a wave fill
 * step through addAnimator. checkCriteria opens the main screen once the needed results are
 * present and the last fill step has ended, while a rejected login or barcode calls invalidLogin,
 * which bumps round and restarts as a guest.
 */
package com.brirenor.mall.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.gelitenight.waveview.library.WaveView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.AndroidVersionModel;
import com.brirenor.mall.models.GenerateBarcodeModel;
import com.brirenor.mall.models.GetStoreModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.AESCrypt;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class SplashActivity extends AppCompatActivity {
    private Gson gson;
    private ImageView qr;
    /**
     * Raw response bodies for the current round; null means that response has not arrived yet, and
     * checkCriteria tests them for null.
     */
    private String catResult;
    private String popupResult;
    private String barcodeResult;
    private String loginResult;
    private String oauthResult;

    /**
     * Set by prepData from the saved account; checkCriteria reads it only when not live, to choose
     * between the login and the oauth/barcode conditions.
     */
    private boolean isSocialLogin;
    /**
     * Each fill step raises the water level by 1/apiToCall, so with 4 expected responses each step
     * adds 0.25 and the fourth step reaches 1.0.
     */
    private int apiToCall;
    /**
     * Number of counted successful responses in this round; invalidLogin sets it back to 0.
     */
    private int getDataCount;
    // Counts invalidLogin restarts; a response to a request made before the last one is dropped.
    private int round;

    /**
     * Saved account parsed in onCreate; null means guest mode, which changes apiToCall,
     * checkCriteria and which requests prepData sends.
     */
    private LoginModel customerModel;

    /**
     * Becomes true only when the last queued fill step ends after getDataCount has reached
     * apiToCall.
     */
    private boolean isAnimationFinished;

    /**
     * Queue of water-level steps; the head is the step that is running, and later steps wait until
     * the one before them ends.
     */
    List<Animator> animatorList;

    private WaveView mWaveView;
    private AnimatorSet mAnimatorSet;
    /**
     * Level at which the next fill step starts; addAnimator advances it as soon as the step is
     * queued, so queued steps chain from each other's end levels.
     */
    private float fromLevel;

    private int mBorderColor = Color.parseColor("#EC008B");
    private int mBorderWidth = 10;

    /**
     * Decrypted credentials kept after prepData so that a successful login response can store them
     * again, re-encrypted, in the new account model.
     */
    private String decryptUsername;
    private String decryptPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        qr = (ImageView) findViewById(R.id.activity_splash_qr);
        animatorList = new ArrayList<>();
        gson = new Gson();
        // Core gets this activity as its context before the language selector and SharedPref are
        // used.
        Core.getInstance().setContext(this);
        Core.getInstance().getLanguageSelector().setLanguage(this,getResources());
        String account = SharedPref.getInstance(this).getAccount();
        // An empty account string means no saved account; otherwise the first customer's id goes
        // to the data holder, and guests get an empty id.
        if (!account.isEmpty()){
            customerModel = gson.fromJson(account, LoginModel.class);
            Core.getInstance().getDataHolder().setCustomerId(customerModel.customer.get(0).customer_id);
        } else {
            Core.getInstance().getDataHolder().setCustomerId("");
        }

        mWaveView = (WaveView) findViewById(R.id.wave);
        mWaveView.setShapeType(WaveView.ShapeType.SQUARE);
        mWaveView.setWaveColor(
                Color.parseColor("#FDE3EE"),
                Color.parseColor("#EC008B"));

        mWaveView.setShowWave(true);
        // Level and amplitude start at zero; the level only rises through the fill steps that
        // addAnimator queues.
        mWaveView.setWaterLevelRatio(0);
        mWaveView.setAmplitudeRatio(0);

        List<Animator> animators = new ArrayList<>();

        // horizontal animation.
        // wave waves infinitely.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        // amplitude animation.
        ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.05f, 0.05f);
        amplitudeAnim.setRepeatCount(ValueAnimator.INFINITE);
        amplitudeAnim.setRepeatMode(ValueAnimator.REVERSE);
        amplitudeAnim.setDuration(500);
        amplitudeAnim.setInterpolator(new LinearInterpolator());
        animators.add(amplitudeAnim);

        // The wave set is started by the first fill step in addAnimator and ended by the final
        // step's end listener.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);

        // apiToCall is the number of counted responses. It is 2 without an account (category,
        // popup), 3 for a plain account when not live (category, popup, login) and 4 when live or
        // social (adds the barcode).
        if (customerModel == null) {
            apiToCall = 2;
        } else {
            if (Utils.isLive() || customerModel.isSocialLogin){
                apiToCall = 4;
            } else {
                apiToCall = 3;
            }
        }
        // Loading starts only after apiToCall is fixed, because addAnimator divides by it for
        // every fill step.
        carryOn();
    }

    /**
     * Runs after each counted response and after the final fill step, and navigates only when
     * every condition for the current mode holds. A guest needs a count of 2, category and popup,
     * and the finished animation. A live account also needs the barcode and either the login or
     * the oauth result. A non-live plain account is checked against a fixed count of 3 plus the
     * login result.
     */
    private void checkCriteria(){
        if (customerModel == null) {
            if (getDataCount == apiToCall && catResult != null && popupResult != null && isAnimationFinished) {
                gotoMainActivity();
            }
        } else {
            if (Utils.isLive()){
                if (getDataCount == apiToCall && catResult != null && popupResult != null && barcodeResult !=null && (loginResult != null || oauthResult != null) && isAnimationFinished) {
                    gotoMainActivity();
                }
            } else {
                if (!isSocialLogin){
                    if (getDataCount == 3 && catResult != null && popupResult != null && loginResult != null && isAnimationFinished) {
                        gotoMainActivity();
                    }
                } else {
                    if (getDataCount == apiToCall && catResult != null && popupResult != null && barcodeResult != null && oauthResult != null && isAnimationFinished) {
                        gotoMainActivity();
                    }
                }
            }

        }
    }

    /**
     * Publishes the category and popup bodies to the data holder and also passes them as
     * "category" and "popup" extras to MainActivity, opened without a back entry to this screen.
     */
    private void gotoMainActivity(){
        Core.getInstance().getDataHolder().setMasterCategory(catResult);
        Core.getInstance().getDataHolder().setPopup(popupResult);
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("category", catResult));
        list.add(Pair.create("popup", popupResult));
        Core.getInstance().getNavigator().startActivityWithoutBack(this, MainActivity.class, list);
    }

    /**
     * Queues one 250 ms water-level step. With apiToCall 4 the first call animates 0 to 0.25 and
     * the second 0.25 to 0.5. Callers raise getDataCount right after this call, which still comes
     * before the step ends.
     */
    private void addAnimator(){
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", fromLevel, (fromLevel+(1/(float)apiToCall)));
        fromLevel = fromLevel + (1/(float)apiToCall);
        waterLevelAnim.setDuration(250);
        waterLevelAnim.setInterpolator(new LinearInterpolator());
        // When a step ends and others are waiting, the finished head is removed and the next one
        // starts. If it was the only step and every response is in, the wave stops, the finished
        // flag is set and navigation is checked. Otherwise the step is removed so that the next
        // addAnimator call finds an empty queue and starts again.
        waterLevelAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!animatorList.isEmpty()){
                    if (animatorList.size() > 1){
                        animatorList.remove(0);
                        animatorList.get(0).start();
                    } else {
                        if (getDataCount == apiToCall){
                            mAnimatorSet.end();
                            isAnimationFinished = true;
                            checkCriteria();
                        } else {
                            animatorList.remove(0);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        waterLevelAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

            }
        });
        animatorList.add(waterLevelAnim);
        // A step is started here only if it is the sole entry in the queue; if a step is already
        // running, the end listener starts this one later.
        if (!animatorList.isEmpty()) {
            if (animatorList.size() == 1){
                mAnimatorSet.start();
                animatorList.get(0).start();
            }
        }
    }

    /**
     * Drops the saved account and barcode and falls back to guest mode. Raising round makes
     * onPostExecute ignore every task created before this point. Counts, fill level and results
     * are cleared and apiToCall becomes 2, so prepData then re-requests only category and popup.
     */
    private void invalidLogin(){
        SharedPref.getInstance(this).deleteAccount();
        SharedPref.getInstance(this).deleteBarcode();

        round++;
        getDataCount = 0;
        fromLevel = 0;
        customerModel = null;
        apiToCall = 2;
        barcodeResult = null;
        catResult = null;
        loginResult = null;
        oauthResult = null;
        popupResult = null;
        prepData();
    }

    /**
     * A saved store that parses is used directly. An empty or unparseable store, or any exception
     * from setCurrency, instead fetches the store list with an empty form, and the user's choice
     * in that dialog leads on to prepData.
     */
    private void carryOn(){
        String storeStr = SharedPref.getInstance(this).getStore();
        if (!storeStr.isEmpty()){
            try {
                GetStoreModel storeModel = gson.fromJson(storeStr, GetStoreModel.class);
                setCurrency(storeModel);
                prepData();
            } catch (Exception e){
                ArrayList<Pair<String,String>> list = new ArrayList<>();
                new GetData(list).execute("https://shop.example/api/getStore.php");
            }

        } else {
            ArrayList<Pair<String,String>> list = new ArrayList<>();
            new GetData(list).execute("https://shop.example/api/getStore.php");
        }
    }

    private void setCurrency(GetStoreModel storeModel){
        Core.getInstance().getDataHolder().setCurrency(storeModel.currency.currency_id);
    }

    /**
     * Category and popup are always requested in parallel on the thread pool, and account requests
     * are added only when customerModel is set. prepData reads the store back from SharedPref, so
     * a store must be saved before it is called.
     */
    private void prepData(){

        ArrayList<Pair<String,String>> categoryPostList = new ArrayList<>();
        new GetData(categoryPostList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/getCategory.php");

        List<Pair<String, String>> popupPostList = new ArrayList<>();
        String storeStr = SharedPref.getInstance(this).getStore();
        GetStoreModel storeModel = gson.fromJson(storeStr, GetStoreModel.class);
        // The popup form sends store_id plus one; for example, a store_id of "3" is sent as "4".
        int code = Integer.parseInt(storeModel.store_id);
        popupPostList.add(Pair.create("store", String.valueOf(code+1)));
        new GetData(popupPostList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/popup.php");

        if (customerModel != null) {
            try {

                LoginModel.CustomerModel customer = customerModel.customer.get(0);
                List<Pair<String,String>> loginPostList = new ArrayList<>();
                // A social account first sends its email to the oauth endpoint; its barcode
                // request is only made after a successful oauth response.
                if (customerModel.isSocialLogin) {
                    isSocialLogin = true;
                    loginPostList.add(Pair.create("email", customerModel.customer.get(0).email));

                    new GetData(loginPostList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/oauthUserProcess.php");

                } else {
                    isSocialLogin = false;

                    decryptUsername = AESCrypt.decrypt(customer.loginUsername);
                    decryptPassword = AESCrypt.decrypt(customer.loginPassword);

                    loginPostList.add(Pair.create("username", decryptUsername));
                    loginPostList.add(Pair.create("password", decryptPassword));
                    // On live, the barcode and login requests run in parallel, which makes up the
                    // four counted responses together with category and popup.
                    if (Utils.isLive()){
                        // The barcode request gets its own copy of loginPostList, so both send the same
                        // username and password.
                        new GetData(new ArrayList<>(loginPostList)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/index.php?route=api/coin/generateBarcode");
                    }
                    new GetData(loginPostList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/login.php");

                }

            } catch (Exception e){
                e.printStackTrace();
                SharedPref.getInstance(this).deleteAccount();
                SharedPref.getInstance(this).deleteBarcode();
                customerModel = null;
                apiToCall = 2;
                checkCriteria();
            }

        }
    }

    /**
     * Posts one form to the URL given to execute and returns the status code and body.
     * requestRound is captured from round when the task is constructed on the main thread, and url
     * is set in the background and read later in onPostExecute.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer,String>> {

        private List<Pair<String,String>> list;
        private String url;
        private final int requestRound = round;
        public GetData(List<Pair<String,String>> list){
            this.list = list;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            url = strings[0];
            Response response;
            // Only the popup URL goes through postRequestFormGetBanner; every other URL uses
            // postRequestForm.
            if (url.equals("https://shop.example/api/popup.php")){
                response = Core.getInstance().getNetConnection().postRequestFormGetBanner(strings[0], list);
            } else {
                response = Core.getInstance().getNetConnection().postRequestForm(strings[0], list);
            }

            // A null response or an unreadable body throws, and the exception becomes HTTP_UNKNOWN
            // with an empty body.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e){
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(final Pair<Integer, String> pair) {
            super.onPostExecute(pair);
            // Results from a task created before the latest invalidLogin are dropped, so they
            // cannot count toward the restarted round.
            if (requestRound != round) return;
            // The shared connection receives the status/body pair along with a listener;
            // onConnected handles a body and onError handles a failure.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String thisResult) {
                    List<GetStoreModel> getStoreModels;

                    AndroidVersionModel versionModel;
                    int thisVersion;

                    // Branches on the URL that started this task, so the same listener code serves
                    // every request type.
                    switch (url) {
                        case "https://shop.example/api/androidversion.php":
                            versionModel = gson.fromJson(thisResult, AndroidVersionModel.class);
                            thisVersion = Integer.parseInt(versionModel.versionCode);
                            if (thisVersion > 91) {
                                String versionTitle = getString(R.string.new_version) + " " + versionModel.versionName + " " + getString(R.string.is_available);
                                new AlertDialog.Builder(SplashActivity.this)
                                        .setTitle(versionTitle)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/mobileapp/app.apk"));
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                carryOn();
                            }
                            break;
                        case "https://shop.example/api/getStore.php":
                            // Store list responses are not counted toward getDataCount; they only
                            // lead to the store choice.
                            Type listType = new TypeToken<ArrayList<GetStoreModel>>(){}.getType();
                            getStoreModels = gson.fromJson(thisResult, listType);
                            final List<GetStoreModel> newLists = new ArrayList<>();
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setTitle(getString(R.string.select_one));
                            builder.setCancelable(false);
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SplashActivity.this, android.R.layout.select_dialog_singlechoice);
                            // skip stores that point to a mobile site
                            for (int i = 0; i<getStoreModels.size(); i++){
                                GetStoreModel storeModel = getStoreModels.get(i);
                                if (!storeModel.url.contains("https://m.")){
                                    newLists.add(storeModel);
                                    arrayAdapter.add(storeModel.name);
                                }
                            }
                            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    GetStoreModel selected = newLists.get(i);
                                    // The chosen store is saved before prepData runs, because
                                    // prepData reads store_id back from SharedPref.
                                    SharedPref.getInstance(SplashActivity.this).saveStore(gson.toJson(selected));
                                    setCurrency(selected);
                                    prepData();
                                }
                            });
                            builder.show();
                            break;
                        case "https://shop.example/api/login.php":
                            // Any body that contains "invalid", in any letter case, counts as a
                            // rejected login and restarts the screen as a guest.
                            if (thisResult.toLowerCase().contains("invalid")){
                                invalidLogin();
                            } else {
                                LoginModel localLoginModel = gson.fromJson(thisResult, LoginModel.class);
                                // The credentials are re-encrypted into the fresh model so the
                                // saved account keeps them for the next launch; if encryption
                                // fails, the error is printed and the account is saved without
                                // them.
                                try {
                                    LoginModel.CustomerModel customer = localLoginModel.customer.get(0);
                                    customer.loginUsername = AESCrypt.encrypt(decryptUsername);
                                    customer.loginPassword = AESCrypt.encrypt(decryptPassword);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                SharedPref.getInstance(SplashActivity.this).saveAccount(gson.toJson(localLoginModel));
                                Core.getInstance().getDataHolder().setCustomerId(localLoginModel.customer.get(0).customer_id);
                                addAnimator();
                                getDataCount++;
                                loginResult = thisResult;
                                checkCriteria();
                            }
                            break;
                        // Both the plain and the social barcode responses are handled here. A
                        // response whose error flag is false always counts, but a barcode is saved
                        // only when data is present and the barcode is non-empty. Any other
                        // response resets to guest mode.
                        case "https://shop.example/index.php?route=api/coin/generateBarcode":
                        case "https://shop.example/index.php?route=api/coin/generateBarcodeSocial":
                            GenerateBarcodeModel barcodeModel = gson.fromJson(thisResult, GenerateBarcodeModel.class);
                            if (barcodeModel.error == false) {
                                if (barcodeModel.data != null) {
                                    if (!barcodeModel.data.barcode.isEmpty()) {
                                        SharedPref.getInstance(SplashActivity.this).saveBarcode(barcodeModel.data.barcode);
                                    }
                                }
                                addAnimator();
                                getDataCount++;
                                barcodeResult = thisResult;
                                checkCriteria();
                            } else {
                                invalidLogin();
                            }
                            break;
                        case "https://shop.example/api/oauthUserProcess.php":
                            LoginModel localLoginModel = gson.fromJson(thisResult, LoginModel.class);
                            // A status of 1 counts the oauth response and then requests the social
                            // barcode on the serial executor. That barcode is the fourth counted
                            // response for a social account.
                            if (localLoginModel.status == 1) {
                                addAnimator();
                                getDataCount++;
                                oauthResult = thisResult;
                                checkCriteria();
                                List<Pair<String, String>> list = new ArrayList<>();
                                list.add(Pair.create("customer_id", String.valueOf(customerModel.customer_id)));
                                new GetData(list).execute("https://shop.example/index.php?route=api/coin/generateBarcodeSocial");
                            } else {
                                invalidLogin();
                            }
                            break;
                        // The category and popup responses are counted whatever their body
                        // contains; they go to the data holder when the app navigates.
                        case "https://shop.example/api/getCategory.php":
                            addAnimator();
                            getDataCount++;
                            catResult = thisResult;
                            checkCriteria();
                            break;
                        case "https://shop.example/api/popup.php":
                            addAnimator();
                            getDataCount++;
                            popupResult = thisResult;
                            checkCriteria();
                            break;
                    }

                }

                // A failure increments no count, so the splash screen stays open. If a barcode is
                // saved, the QR button becomes visible and opens it in the image pager, and the
                // error text is shown as a toast.
                @Override
                public void onError(String error) {
                    final String barcode = SharedPref.getInstance(SplashActivity.this).getBarcode();
                    if (barcode !=null && !barcode.isEmpty()) {
                        qr.setVisibility(View.VISIBLE);
                        qr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Core.getInstance().getNavigator().startActivity(SplashActivity.this, ImageViewPagerActivity.class, "qr", barcode);
                            }
                        });
                    }

                    Toast.makeText(getApplicationContext(),error,Toast.LENGTH_LONG).show();
                }
            },pair);
        }
    }
}
