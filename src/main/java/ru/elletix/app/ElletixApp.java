/*
 * Hands the application to Push.init once, when the process's Application is created.
 */
package ru.elletix.app;

import android.app.Application;

import ru.elletix.app.push.Push;

public class ElletixApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Push.init(this);
    }
}
