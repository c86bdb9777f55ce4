/*
 * Keeps a single application Context in a process-wide singleton so code without a Context can
 * reach one; getContext returns null until setContext has run.
 */
package com.paypal.authcore.authentication;

import android.content.Context;

/**
 * Holds the app's context for classes made without one, such as TokenState. The app sets it once,
 * for example in Application.onCreate, before TokenState is first used.
 */
public class BaseContext {

    private static final BaseContext instance = new BaseContext();

    private Context context;

    public static BaseContext getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Passing null throws NullPointerException here.
     */
    public void setContext(Context context) {
        // The application context is kept so this singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
    }
}
