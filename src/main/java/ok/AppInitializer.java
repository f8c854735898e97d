package ok;

import android.content.Context;
import android.content.Intent;

public class AppInitializer {
    /** The login screen is the app's launcher activity. */
    public Intent getLoginIntent(Context context) {
        // Null if this package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
