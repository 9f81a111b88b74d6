/*
 * Keeps the running Application in a static field from onCreate, so static code can read its
 * default shared preferences. Until onCreate has run, that field is still null.
 */
package dv.isvsoft.coderph;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
