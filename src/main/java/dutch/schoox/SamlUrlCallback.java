/*
 * Handles the SSO URL request for the login screen. onStart and onFinish disable and re-enable the
 * SSO button around the request. onSuccess opens the SAML login activity with the first URL in the
 * response's "urls" array. When that URL is empty, any "error" text is shown, and failures show a
 * generic unavailable message.
 */
package dutch.schoox;

import android.content.Intent;
import android.os.Bundle;

import core.schoox.login.Activity_SamlLogin;
import core.schoox.utils.SchooxUtils;
import core.schoox.utils.HttpRequests;

import org.json.JSONObject;

class SamlUrlCallback implements HttpRequests.HttpCallback {
    final Activity_DutchBrosLogin login;

    SamlUrlCallback(Activity_DutchBrosLogin login) {
        this.login = login;
    }

    @Override
    public void onStart() {
        Activity_DutchBrosLogin.getDbuLoginButton(login).setEnabled(false);
    }

    @Override
    public void onFinish() {
        Activity_DutchBrosLogin.getDbuLoginButton(login).setEnabled(true);
    }

    @Override
    public void onError(String response) {
        if (response != null) {
            SchooxUtils.logError(response);
        }

        SchooxUtils.showMessage(login,"SSO is not available. Try again later");
    }

    @Override
    public void onSuccess(JSONObject object) {
        try {
            // optJSONArray returns null when "urls" is missing; the resulting exception lands in
            // the catch block, which shows the generic message.
            String url = object.optJSONArray("urls").optString(0, "");
            if (!url.equals("")) {
                Intent intent = new Intent(Activity_DutchBrosLogin.getActivity(login), Activity_SamlLogin.class);
                Bundle bundle   = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                Activity_DutchBrosLogin.getActivity(login).startActivity(intent);
            } else if (object.getString("error") != null) {
                SchooxUtils.showMessage(login,object.getString("error"));
            }
        } catch (Exception e) {
            SchooxUtils.logException(e);
            SchooxUtils.showMessage(login,"SSO is not available. Try again later");
        }
    }
}
