/*
 * Application subclass that adds nothing beyond the framework's default start-up.
 */
package com.cyriLio;

import android.app.Application;

public class Aplicacion extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
