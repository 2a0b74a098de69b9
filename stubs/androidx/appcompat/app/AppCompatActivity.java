// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves:
// the platform Activity, which does all that MainActivity asks of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
