package app.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordStore {
    public Context context;
    public PasswordStore(Context c){
        this.context=c;

    }
    public void savePassword(int pass) {
        // The "config" file and "LocalPassword" key must match wherever the value is read back.
        SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putInt("LocalPassword",pass);
        // commit() writes synchronously and blocks the calling thread until the value is on disk.
        editor.commit();
    }
}
