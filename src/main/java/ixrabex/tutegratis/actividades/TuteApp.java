/*
 * Application subclass whose onCreate only calls the superclass method.
 */
package ixrabex.tutegratis.actividades;

import android.app.Application;

public class TuteApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
