// Stand-in for the support library's AlertDialog (no registry here serves it): its Builder is
// the framework's own android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * create() gives the framework's dialog, unlike the library's own.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
