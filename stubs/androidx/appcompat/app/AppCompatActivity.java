// Stand-in for AndroidX AppCompat's AppCompatActivity: the type Cordova's CordovaInterface hands
// out. The real class needs Android's resource build, which this Maven build does not have.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, while AndroidX's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
