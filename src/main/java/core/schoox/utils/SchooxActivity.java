package core.schoox.utils;

import androidx.activity.ComponentActivity;

/** Base of the app's screens. */
public class SchooxActivity extends ComponentActivity {
}
