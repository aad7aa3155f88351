// Stand-in for the obfuscated AppCompat AlertDialog (android.support.v7.app.c) and its Builder
// (c.a_2): a framework AlertDialog, set up through the framework's own setters. The callers pass no
// button text, so the builder gives the buttons the framework's OK and Cancel labels.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final c dialog;

        public a_2(Context context) {
            dialog = new c(context);
        }

        /** Kept for the callers; it sets nothing. */
        public a_2 a() {
            return this;
        }

        /** The dialog's content view. */
        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The dialog's message. */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
