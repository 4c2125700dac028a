/*
 * Each bind gets a fresh bare Binder, so clients can bind but call nothing through it.
 */
package com.lansabex;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that Notis binds and starts by its action.
 */
public class NotisService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
