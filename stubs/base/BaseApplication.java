// Stand-in for the base.BaseApplication library class that TuteApp extends, not the real one: a plain Application.
package base;

import android.app.Application;

public class BaseApplication extends Application {
}
