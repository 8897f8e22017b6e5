package com.torrelio.youtu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The hidden input of VerifyCodeView: the cursor stays at the end, so typing and deleting act on the last cell.
 */
public class MyEditText extends EditText {
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // setSelection calls back into this method. The guard stops the second call, since the
        // caret is then already at the end.
        if (selStart != length() || selEnd != length()) {
            setSelection(length());
        }
    }
}
