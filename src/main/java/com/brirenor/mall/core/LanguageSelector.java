/*
 * Reads the saved language choice from SharedPref, parses it with Gson into a GetLanguageModel,
 * and applies the matching Locale to the given Resources' configuration. The Activity is used only
 * to reach SharedPref, and only the passed Resources object is changed.
 */
package com.brirenor.mall.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.brirenor.mall.models.GetLanguageModel;

import java.util.Locale;

public class LanguageSelector {

    /**
     * Does nothing while no language is saved (the getter returns ""). The saved JSON's
     * language_id maps as follows: 1 en, 3 zh, 4 in, 5 ko, 6 vi, 7 ar-MA. Any other id, "2"
     * included, takes the device's default locale.
     */
    public void setLanguage(Activity activity, Resources resources) {
        String language = SharedPref.getInstance(activity).getLanguage();
        if (!language.isEmpty()) {
            Gson gson = new Gson();
            // Gson exceptions from text that is not valid JSON are not caught here. A null
            // language_id makes the switch below throw a NullPointerException.
            GetLanguageModel getLanguageModel = gson.fromJson(language, GetLanguageModel.class);

            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            Locale locale = null;
            switch (getLanguageModel.language_id) {
                case "1":
                    locale = new Locale("en");
                    break;
                case "3":
                    locale = new Locale("zh");
                    break;
                case "4":
                    // Locale treats "in" as the legacy ISO 639 code for Indonesian.
                    locale = new Locale("in");
                    break;
                case "5":
                    locale = new Locale("ko");
                    break;
                case "6":
                    locale = new Locale("vi");
                    break;
                case "7":
                    locale = new Locale("ar", "MA");
                    break;
                default:
                    locale = Locale.getDefault();
            }
            // Android N and later take the setLocale call, while earlier releases assign the
            // configuration's locale field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                conf.setLocale(locale);
            }
            else{
                conf.locale = locale;
            }
            // updateConfiguration changes only this Resources object. Views already showing text
            // keep it until their strings are loaded again.
            resources.updateConfiguration(conf, dm);
        }
    }
}
