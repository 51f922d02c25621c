package com.lannevik.SENKOM2;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed out by the app's bound services; getService() gives the service itself.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
