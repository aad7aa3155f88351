// Stand-in for the support library's ContextCompat: a thin subclass of androidx's, whose static
// members (checkSelfPermission, startForegroundService) it inherits.
package android.support.v4.content;

public class ContextCompat extends androidx.core.content.ContextCompat {
    protected ContextCompat() {
    }
}
