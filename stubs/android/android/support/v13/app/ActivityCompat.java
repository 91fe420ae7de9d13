package android.support.v13.app;

/**
 * Stand-in for support-v13's ActivityCompat, which no registry serves: the screens call only
 * requestPermissions, which support-compat's android.support.v4.app.ActivityCompat holds.
 */
public class ActivityCompat extends android.support.v4.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
