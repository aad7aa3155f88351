// Stand-in for the support library's ActivityCompat: a thin subclass of androidx's, whose
// requestPermissions and shouldShowRequestPermissionRationale it inherits.
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
