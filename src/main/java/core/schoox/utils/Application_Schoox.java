package core.schoox.utils;

import android.app.Application;

/** Base of the app's Application: keeps the context that SchooxUtils' context-less helpers use. */
public class Application_Schoox extends Application {
    /**
     * Null until onCreate; SchooxUtils helpers that read it fail if called earlier.
     */
    static Application_Schoox instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
