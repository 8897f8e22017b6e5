package com.torrelio.youtu.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.views.VerifyCodeView;

/**
 * Binding of activity_validate_number: the get-code button, the number line and the code view; no variables.
 */
public class ActivityValidateNumberBinding extends ViewDataBinding {
    public final TextView validateNumberViewGetcode;
    public final TextView validateNumberViewNumberInfo;
    public final VerifyCodeView validateNumberCode;

    public ActivityValidateNumberBinding(View root) {
        // Views are looked up once here; a missing id leaves its field null, and a mismatched view
        // type throws ClassCastException.
        super(null, root, 0);
        validateNumberViewGetcode = root.findViewById(R.id.validate_number_view_getcode);
        validateNumberViewNumberInfo = root.findViewById(R.id.validate_number_view_number_info);
        validateNumberCode = root.findViewById(R.id.validate_number_code);
    }
}
