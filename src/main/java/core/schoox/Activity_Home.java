/*
 * Shows a single full-screen Log out button for a signed-in user; pressing it opens
 * Activity_Logout, which the test expects to end the session and return to login.
 */
package core.schoox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import core.schoox.utils.SchooxActivity;
import dutch.schoox.Activity_Logout;

/** The signed-in screen. */
public class Activity_Home extends SchooxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button logout = new Button(this);
        logout.setText("Log out");
        logout.setOnClickListener(v -> startActivity(new Intent(this, Activity_Logout.class)));
        setContentView(logout);
    }
}
