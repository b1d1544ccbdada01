package com.branolix.bledemo;

import android.app.Application;

import cn.wandersnail.ble.EasyBLE;

/**
 * Initializes EasyBLE with the application, which its scans and connections need.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EasyBLE.getInstance().initialize(this);
    }
}
