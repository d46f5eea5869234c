/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves. BaseSdkActivity
 * calls only Activity's members, so this is a plain Activity. It is on the compile and test class
 * path and left out of the library's jar, where the app's own AppCompat takes its place.
 */
package androidx.appcompat.app;

/**
 * AppCompat's own class extends FragmentActivity instead.
 */
public class AppCompatActivity extends android.app.Activity {
}
