package com.torrelio.youtu.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows one toast at a time (a new one cancels the previous); callable from any thread.
 */
public class ToastUtil {
    private static final ToastUtil instance = new ToastUtil();
    /**
     * Toasts need a Looper thread; posting to the main looper is what lets any thread call
     * ShowText.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast toast;

    public static ToastUtil getInstance() {
        return instance;
    }

    public void ShowText(Context ctx, String msg, int duration) {
        // an absent "msg" extra comes here as null: nothing to show
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        handler.post(() -> {
            // toast is read and written only inside posted runnables, that is, on the main thread,
            // so no lock is needed.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(ctx, msg, duration);
            toast.show();
        });
    }
}
