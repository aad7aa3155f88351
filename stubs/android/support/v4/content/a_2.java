// Stand-in for the obfuscated support-library ContextCompat (android.support.v4.content.a_2): a thin
// subclass of androidx's ContextCompat, whose checkSelfPermission it inherits.
package android.support.v4.content;

public class a_2 extends androidx.core.content.ContextCompat {
    protected a_2() {
    }
}
