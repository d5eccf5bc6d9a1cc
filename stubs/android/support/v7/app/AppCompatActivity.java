// Stand-in for the support library's AppCompatActivity (no registry here serves it): the
// framework's own Activity, whose theme gives the action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
