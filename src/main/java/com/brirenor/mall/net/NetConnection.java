/*
 * Sends form posts, plain GET requests and a single-file upload to a server over HTTP, and turns a
 * status/body pair into listener callbacks. The form posts append fixed source, credential and
 * language fields to the caller's parameters, and one variant also adds the stored store. The
 * language and store ids come from JSON saved in SharedPref; when no language is saved, the id is
 * derived from the device locale. Each request builds its own client and runs synchronously, so it
 * blocks the calling thread until it gets a response or times out.
 */
package com.brirenor.mall.net;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetLanguageModel;
import com.brirenor.mall.models.GetStoreModel;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetConnection {
    public static final int HTTP_UNKNOWN = 520;

    /**
     * The pair holds the HTTP status code first and the response body second.
     */
    public void setOnConnectionListener(OnConnectionListener onConnectionListener, Pair<Integer, String> result) {
        checkConnectionCode(onConnectionListener, result);
    }

    /**
     * A 200 with a body goes to onConnected. A 200 with a null body reports the localized
     * content_error string. Any other code is reported as its number in text, so a 404 arrives as
     * "404".
     */
    private void checkConnectionCode(OnConnectionListener onConnectionListener, Pair<Integer, String> result) {

        showLog("postResponse", String.valueOf(result.first));
        showLog("postResponse", String.valueOf(result.second));
        if (result.first == HttpURLConnection.HTTP_OK) {
            if (result.second != null) {
                onConnectionListener.onConnected(result.second);
            } else {
                onConnectionListener.onError(Core.getInstance().getContext().getString(R.string.content_error));
            }
        } else {
            onConnectionListener.onError(String.valueOf(result.first));
        }
    }

    /**
     * Appends five pairs to the caller's list, so the list must be mutable, and passing the same
     * list twice sends duplicate fields. Returns null if execute throws. Otherwise the caller owns
     * the open Response and must read and close its body.
     */
    public Response postRequestForm(String url, List<Pair<String, String>> params) {

        String result = "";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // These fixed fields go after the caller's pairs, so they appear last in both the log and
        // the body.
        params.add(Pair.create("source", "mobile"));
        params.add(Pair.create("user_api", "<API_USER>"));
        params.add(Pair.create("pass_api", "<API_PASSWORD>"));
        params.add(Pair.create("language_id", getLanguage()));
        params.add(Pair.create("store", getStore()));
        for (int i = 0; i < params.size(); i++) {
            // the API password is masked in the logged parameter list
            result += params.get(i).first + ":" + ("pass_api".equals(params.get(i).first) ? "***" : params.get(i).second) + "\n";
            // A pair with a null value is left out of the body; the pairs after it, including the
            // fixed fields appended above, are still sent.
            if (params.get(i).second == null) {
                showLog("postRequest", params.get(i).first + ": is null");
                continue;
            } else {
                builder.addFormDataPart(params.get(i).first, params.get(i).second);
            }
        }

        // Only the log line guards against a null url. Request.Builder.url, which is outside the
        // try, throws on a null or malformed url instead of returning null.
        showLog("postRequest", (url != null ? url : "") + "\n" + result);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = null;
        try {
            // execute blocks until the server answers or a 30-second timeout fires. Any exception
            // is printed and the method returns null.
            response = client.newCall(request).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Does the same as postRequestForm but omits the store field, appending four fixed pairs
     * instead of five.
     */
    public Response postRequestFormGetBanner(String url, List<Pair<String, String>> params) {

        String result = "";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        params.add(Pair.create("source", "mobile"));
        params.add(Pair.create("user_api", "<API_USER>"));
        params.add(Pair.create("pass_api", "<API_PASSWORD>"));
        params.add(Pair.create("language_id", getLanguage()));
        for (int i = 0; i < params.size(); i++) {
            // the API password is masked in the logged parameter list
            result += params.get(i).first + ":" + ("pass_api".equals(params.get(i).first) ? "***" : params.get(i).second) + "\n";
            if (params.get(i).second == null) {
                showLog("postRequest", params.get(i).first + ": is null");
                continue;
            } else {
                builder.addFormDataPart(params.get(i).first, params.get(i).second);
            }
        }

        showLog("postRequest", (url != null ? url : "") + "\n" + result);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only an IOException is caught and turned into a null return. The no-cache header asks the
     * server and intermediaries for a fresh response.
     */
    public Response getRequest(String url) {
        showLog("getRequest", (url != null ? url : ""));
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("cache-control", "no-cache")
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Uses the older com.squareup.okhttp client with its default timeouts. The body holds the file
     * under the given key with its own file name plus the two credential fields, with no source,
     * language or store.
     */
    public com.squareup.okhttp.Response uploadFile(String url, String key,File file) {
        Log.d("checkGetRequest", url);
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

        com.squareup.okhttp.RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart(key, file.getName(),
                        com.squareup.okhttp.RequestBody.create(MediaType.parse("image/jpeg"), file))
                .addFormDataPart("user_api", "<API_USER>")
                .addFormDataPart("pass_api", "<API_PASSWORD>")
                .build();

        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .addHeader("content-type", "multipart/form-data")
                .post(requestBody)
                .build();

        com.squareup.okhttp.Response response = null;
        try {
            response = client.newCall(request).execute();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Assumes SharedPref returns a non-null string. Saved language JSON wins. Otherwise the
     * locale's string form is checked for substrings in order and the first match decides: for
     * example, "vi_VN" fails the en, zh, in and ko checks and gives "6", while an unmatched locale
     * falls back to "1".
     */
    public static String getLanguage(){
        String language = SharedPref.getInstance(Core.getInstance().getActivity()).getLanguage();
        if (!language.isEmpty()) {
            GetLanguageModel getLanguageModel = new Gson().fromJson(language, GetLanguageModel.class);
            return getLanguageModel.language_id;
        } else {
            Locale locale;
            // From API 24 the configuration holds a locale list, and its first entry is used.
            // Older versions read the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = Core.getInstance().getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = Core.getInstance().getActivity().getResources().getConfiguration().locale;
            }
            String language_id = String.valueOf(locale).contains("en") ? "1" : String.valueOf(locale).contains("zh") ? "3" : String.valueOf(locale).contains("in") ? "4" : String.valueOf(locale).contains("ko") ? "5" :
                    String.valueOf(locale).contains("vi") ? "6" : "1";
            return language_id;
        }
    }

    public static String getStore() {
        // Stored store JSON is parsed with Gson, and its store_id field is returned.
        String store = SharedPref.getInstance(Core.getInstance().getActivity()).getStore();
        if (!store.isEmpty()) {
            GetStoreModel getStoreModel = new Gson().fromJson(store, GetStoreModel.class);
            return getStoreModel.store_id;
        } else {

            // This returns an empty string rather than null, so postRequestForm still sends the
            // store field, empty.
            return "";
        }
    }

    /**
     * Uses id as the Logcat tag at debug level.
     */
    void showLog(String id, String message) {
        Log.d(id, message);
    }

}
