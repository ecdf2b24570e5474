/*
 * Wraps Android SharedPreferences to persist four strings (language, store, barcode and account),
 * each in its own private file whose name is also its single key. Reads return "" when nothing is
 * stored. The delete methods write "" instead of removing the key, so callers see a deleted value
 * and a never-saved one the same way. Writes use apply, which updates the in-memory copy at once
 * and saves to disk in the background.
 */
package com.brirenor.mall.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private static SharedPref instance = null;
    private Context context;

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private SharedPref(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * The application context of the Activity passed on the first call is kept for the life of
     * the process, so no Activity is held. Later arguments are ignored.
     */
    public static SharedPref getInstance(Activity activity) {
        if (instance == null) {
            instance = new SharedPref(activity);
        }

        return instance;
    }

    public void saveLanguage(String value){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_LANGUAGE, value);
        // apply returns before the disk write, but a getLanguage call right after already sees the
        // new value, because the shared in-memory copy is updated first.
        editor.apply();
    }

    public String getLanguage(){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_LANGUAGE, Context.MODE_PRIVATE);
        // The "" default is what LanguageSelector checks to decide that no language has been
        // chosen.
        return sharedPref.getString(Constant.PREF_LANGUAGE, "");
    }

    public void saveStore(String value){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_STORE, value);
        editor.apply();
    }

    public String getStore(){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_STORE, Context.MODE_PRIVATE);
        return sharedPref.getString(Constant.PREF_STORE, "");
    }

    public void saveBarcode(String barcode){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_BARCODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_BARCODE, barcode);
        editor.apply();
    }

    /**
     * Writes "" instead of removing the entry, so getBarcode afterwards returns "" just as it does
     * when nothing was ever saved.
     */
    public void deleteBarcode(){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_BARCODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_BARCODE, "");
        editor.apply();
    }

    public String getBarcode(){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_BARCODE, Context.MODE_PRIVATE);
        return sharedPref.getString(Constant.PREF_BARCODE, "");
    }

    public void saveAccount(String result){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_ACCOUNT, result);
        editor.apply();
    }

    public void deleteAccount(){
        // Needs Core.setContext to have run, because getDataHolder returns null before then. In
        // that case this line throws before the stored account is cleared.
        Core.getInstance().getDataHolder().setCustomerId("");
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor. putString(Constant.PREF_ACCOUNT, "");
        editor.apply();
    }

    public String getAccount(){
        SharedPreferences sharedPref = context.getSharedPreferences(Constant.PREF_ACCOUNT, Context.MODE_PRIVATE);
        return sharedPref.getString(Constant.PREF_ACCOUNT, "");
    }
}
