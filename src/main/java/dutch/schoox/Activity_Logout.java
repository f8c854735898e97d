/*
 * Clears the session, starts whatever login screen the registered initializer supplies, then
 * finishes so this blank screen does not stay in the back stack.
 */
package dutch.schoox;

import android.content.Intent;
import android.os.Bundle;

import core.schoox.SchooxRegistry;
import core.schoox.utils.SchooxActivity;
import core.schoox.utils.SchooxUtils;

public class Activity_Logout extends SchooxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_no_action_bar);
        SchooxUtils.logout(this);
        Intent openlogin = SchooxRegistry.initializer.getLoginIntent(this);
        startActivity(openlogin);
        finish();
    }
}
