// Stand-in for androidx.appcompat's AppCompatActivity: androidx is not served by the registries
// reachable here. It is a plain Activity, which is all SongLyricActivity uses of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
