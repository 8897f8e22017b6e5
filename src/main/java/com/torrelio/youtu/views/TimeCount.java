package com.torrelio.youtu.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.torrelio.youtu.R;

/**
 * The 60 s resend countdown of a get-code button: while it runs the button is disabled and shows the seconds left.
 */
public class TimeCount extends CountDownTimer {
    public boolean isRun;
    private final TextView button;
    private final Context context;
    private final CharSequence text;

    public TimeCount(TextView button, Context context, boolean autoStart) {
        // 60 000 ms in total, one tick per 1 000 ms.
        super(60000, 1000);
        this.button = button;
        this.context = context;
        // The label at construction time is what onFinish puts back.
        this.text = button.getText();
        if (autoStart) {
            start();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // start() delivers its first tick asynchronously, so isRun is still false right after
        // start().
        isRun = true;
        button.setEnabled(false);
        // Rounded up: 59 400 ms left shows 60, and the last tick shows 1, not 0.
        button.setText(context.getString(R.string.ui_time_count, (int) ((millisUntilFinished + 999) / 1000)));
    }

    @Override
    public void onFinish() {
        isRun = false;
        button.setEnabled(true);
        button.setText(text);
    }

    /** Stops the countdown and gives the button back at once. */
    public void cancelCount() {
        cancel();
        // cancel() never calls onFinish, so it is called here to re-enable the button and restore
        // its text.
        onFinish();
    }
}
