package ixrabex.tutegratis.actividades;

import base.BaseApplication;

public class TuteApp extends BaseApplication {

    /**
     * Adds nothing to the base application's startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
