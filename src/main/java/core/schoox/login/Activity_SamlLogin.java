package core.schoox.login;

import android.os.Bundle;
import android.webkit.WebView;

import core.schoox.utils.SchooxActivity;

/** Shows the SSO page named by the "url" extra. */
public class Activity_SamlLogin extends SchooxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The url extra is loaded as given; the login screen's SSO button supplies it.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
