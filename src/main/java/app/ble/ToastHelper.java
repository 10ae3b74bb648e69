/*
 * Shows short toasts using a context held in a static field, so each constructor call replaces the
 * context that every instance uses.
 */
package app.ble;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static Context appContext;

    public ToastHelper(Context context) {
        appContext = context;
    }

    public void showToast(String content) {
        Toast.makeText(appContext, content, Toast.LENGTH_SHORT).show();
    }
}
