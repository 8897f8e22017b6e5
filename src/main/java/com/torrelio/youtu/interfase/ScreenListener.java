/*
 * Turns the screen-on, screen-off and user-present broadcasts into calls on a ScreenStateListener.
 * begin stores the listener and then registers the one receiver for those three actions on the
 * context given to the constructor. No event can arrive before begin has run.
 */
package com.torrelio.youtu.interfase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the screen on/off and user-present broadcasts (which only a registered receiver gets) to
 * a listener.
 */
public class ScreenListener {
    private final Context context;
    private ScreenStateListener listener;

    public interface ScreenStateListener {
        void onUserPresent();

        void onScreenOn();

        void onScreenOff();
    }

    public ScreenListener(Context context) {
        this.context = context;
    }

    public void begin(ScreenStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Built together with the object but registered only in begin. Each of the three actions goes
     * to exactly one listener method, and any other action is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    listener.onScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    listener.onScreenOff();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    listener.onUserPresent();
                    break;
            }
        }
    };
}
