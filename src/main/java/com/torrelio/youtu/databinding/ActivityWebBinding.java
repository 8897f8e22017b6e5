package com.torrelio.youtu.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;

/**
 * Binding of activity_web: the root group and its web view; no variables.
 */
public class ActivityWebBinding extends ViewDataBinding {
    public final ViewGroup webViewRoot;
    public final WebView webView;

    public ActivityWebBinding(View root) {
        // No binding component and zero observable local fields, because this layout declares no
        // variables.
        super(null, root, 0);
        webViewRoot = root.findViewById(R.id.web_view_root);
        webView = root.findViewById(R.id.web_view);
    }
}
