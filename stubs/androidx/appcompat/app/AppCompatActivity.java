// Stand-in for androidx.appcompat (AppCompatActivity), not the real library: a plain framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
