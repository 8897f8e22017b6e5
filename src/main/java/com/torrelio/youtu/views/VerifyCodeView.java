/*
 * Inflates the six-cell layout and watches its edit text: after every change the watcher copies
 * character i into cell i, blanks the cells past the text's end, and tells the listener whether
 * the text is now exactly six characters long. getEditContent reads the same edit text, so the
 * cells are only a view of it.
 */
package com.torrelio.youtu.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelio.youtu.databinding.ViewVerifyCodeBinding;

/**
 * Six-cell code entry: a hidden input whose characters are spread into the cells; full at six characters.
 */
public class VerifyCodeView extends RelativeLayout {
    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    private final ViewVerifyCodeBinding binding;
    private InputCompleteListener listener;

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = ViewVerifyCodeBinding.inflate(LayoutInflater.from(context), this, true);
        TextView[] cells = {binding.tv0, binding.tv1, binding.tv2, binding.tv3, binding.tv4, binding.tv5};
        binding.editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With four characters, cells 0 to 3 show them and cells 4 and 5 are cleared; text
                // longer than six would show only its first six.
                for (int i = 0; i < cells.length; i++) {
                    cells[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                if (s.length() == cells.length) {
                    // A listener must be set before the first text change, since it is called
                    // without a null check; every change reports, so deleting from six to five
                    // calls invalidContent.
                    listener.inputComplete();
                } else {
                    listener.invalidContent();
                }
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public String getEditContent() {
        return binding.editTextView.getText().toString();
    }
}
