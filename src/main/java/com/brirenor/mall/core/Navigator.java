/*
 * Builds explicit intents for a target activity class and fills their String extras from one key
 * and value or from a list of pairs. Each call launches from the activity passed to it, not from
 * the one given to the constructor. Every launch method goes through one of the two private
 * createIntent helpers. The methods differ only in how they start the screen: plainly, by
 * finishing the caller, for a result, or with transition options.
 */
package com.brirenor.mall.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;

import java.util.List;

/**
 * Starts activities with String extras only; every screen reads them back with getStringExtra.
 * An empty key means the intent carries no extra. List forms take each pair as (key, value), and
 * both List<Pair<String, String>> and raw List<Pair> are accepted.
 */
public class Navigator {

    private Activity activity;

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * key must not be null, because createIntent calls isEmpty on it.
     */
    public void startActivity(Activity activity, Class<?> cls, String key, String value) {
        activity.startActivity(createIntent(activity, cls, key, value));
    }

    public void startActivity(Activity activity, Class<?> cls, List<? extends Pair> list) {
        activity.startActivity(createIntent(activity, cls, list));
    }

    /**
     * Starts the screen and finishes the caller, so Back does not return to it.
     */
    public void startActivityWithoutBack(Activity activity, Class<?> cls, String key, String value) {
        activity.startActivity(createIntent(activity, cls, key, value));
        activity.finish();
    }

    public void startActivityWithoutBack(Activity activity, Class<?> cls, List<? extends Pair> list) {
        activity.startActivity(createIntent(activity, cls, list));
        activity.finish();
    }

    public void startActivityForResult(Activity activity, Class<?> cls, String key, String value, int requestCode) {
        activity.startActivityForResult(createIntent(activity, cls, key, value), requestCode);
    }

    public void startActivityForResult(Activity activity, Class<?> cls, List<? extends Pair> list, int requestCode) {
        activity.startActivityForResult(createIntent(activity, cls, list), requestCode);
    }

    /**
     * options is the bundle of a scene-transition ActivityOptions(Compat), so shared elements
     * animate into the new screen.
     */
    public void startActivityWithTransition(Activity activity, Class<?> cls, List<? extends Pair> list, Bundle options) {
        ActivityCompat.startActivity(activity, createIntent(activity, cls, list), options);
    }

    /**
     * Clears the whole task and starts the given screen as its new root, then finishes the
     * caller.
     */
    public void restartApp(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        // CLEAR_TASK only takes effect together with NEW_TASK, which is why both flags are set.
        // Every activity in the current task is removed before cls starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private Intent createIntent(Activity activity, Class<?> cls, String key, String value) {
        Intent intent = new Intent(activity, cls);
        // An empty key skips putExtra, so the target gets null from getStringExtra.
        if (!key.isEmpty()) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    private Intent createIntent(Activity activity, Class<?> cls, List<? extends Pair> list) {
        Intent intent = new Intent(activity, cls);
        // Pairs are added in list order, so a repeated key keeps the value of its last pair. An
        // empty list gives an intent with no extras.
        for (Pair pair : list) {
            // Because of these casts on raw Pairs, first and second must both be Strings or null;
            // any other type throws ClassCastException here.
            intent.putExtra((String) pair.first, (String) pair.second);
        }
        return intent;
    }
}
