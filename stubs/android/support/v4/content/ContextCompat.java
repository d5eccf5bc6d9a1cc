// Stand-in for the support library's ContextCompat (no registry here serves it): the called
// member only, handed on to the framework's own Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
