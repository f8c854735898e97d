/*
 * Puts up the system biometric prompt. A recognised biometric hands over to Activity_LoggingIn
 * with light set; Cancel or any authentication error logs out and returns to the login screen.
 */
package core.schoox.login.biometrics;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;

import core.schoox.SchooxRegistry;
import core.schoox.login.Activity_LoggingIn;
import core.schoox.utils.SchooxActivity;
import core.schoox.utils.SchooxUtils;

/** Asks for the user's biometrics; success signs in again with the stored credentials. */
public class Activity_QuickLogin extends SchooxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt needs a negative button, and Cancel takes the same failed path as an error.
        new BiometricPrompt.Builder(this)
                .setTitle("Quick Login")
                .setNegativeButton("Cancel", getMainExecutor(), (dialog, which) -> failed())
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // No logout on this path, so the stored email and password remain for
                        // Activity_LoggingIn to post.
                        startActivity(new Intent(Activity_QuickLogin.this, Activity_LoggingIn.class).putExtra("light", true));
                        finish();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        failed();
                    }
                });
    }

    /**
     * logout removes userid and the password, so isLoggedIn is false when the login screen opens.
     */
    private void failed() {
        SchooxUtils.logout(this);
        startActivity(SchooxRegistry.initializer.getLoginIntent(this));
        finish();
    }
}
