/*
 * Keeps one process-wide Core holding the current Activity, its application Context, and one
 * instance of each helper object. setContext has to run before getContext, getActivity or
 * getDataHolder return anything but null. The other getters build their object on demand. A later
 * setContext call replaces every helper with a fresh one, so state they held, such as DataHolder's
 * values, is dropped.
 */
package com.brirenor.mall.core;

import android.app.Activity;
import android.content.Context;

import com.brirenor.mall.net.NetConnection;

public class Core {

    private static Core instance = null;
    private Activity activity;
    private Context context;
    private NetConnection netConnection;
    private Navigator navigator;
    private DataHolder dataHolder;
    private SnackbarController snackbarController;
    private LanguageSelector languageSelector;

    /**
     * The helpers are built after activity is assigned, so the Navigator created here receives
     * this Activity.
     */
    public void setContext(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        netConnection = new NetConnection();
        dataHolder = new DataHolder();
        navigator = new Navigator(activity);
        snackbarController = new SnackbarController();
        languageSelector = new LanguageSelector();
    }

    /**
     * Creates the Core on the first call only. Later calls return the same object.
     */
    public static Core getInstance() {
        if (instance == null) {
            instance = new Core();
        }

        return instance;
    }


    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public NetConnection getNetConnection() {
        if (netConnection == null) {
            netConnection = new NetConnection();
        }

        return netConnection;
    }

    /**
     * Before setContext, the Navigator built here gets a null activity. setContext later replaces
     * it with one built from the real Activity.
     */
    public Navigator getNavigator() {
        if (navigator == null) {
            navigator = new Navigator(activity);
        }

        return navigator;
    }

    /**
     * Unlike the other helper getters, this one has no lazy fallback and returns null until
     * setContext has run.
     */
    public DataHolder getDataHolder() {
        return dataHolder;
    }


    public SnackbarController getSnackbarController() {
        if (snackbarController == null) {
            snackbarController = new SnackbarController();
        }

        return snackbarController;
    }

    public LanguageSelector getLanguageSelector() {
        if (languageSelector == null) {
            languageSelector = new LanguageSelector();
        }

        return languageSelector;
    }
}
