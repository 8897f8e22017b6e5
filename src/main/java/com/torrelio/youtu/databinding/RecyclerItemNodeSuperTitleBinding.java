/*
 * Declares the views and static factories for the recycler_item_node_super_title header, bound to
 * a whole Nodes object. It has four view fields: icon, name, ms and load text. The overloads
 * without a component fill in DataBindingUtil's default component and forward to the deprecated
 * ones, which inflate or bind using this layout id. setModel is left to the concrete subclass,
 * which decides which mapped view goes into each field.
 */
package com.torrelio.youtu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.pojo.Nodes;

@SuppressWarnings("unchecked")
public abstract class RecyclerItemNodeSuperTitleBinding extends ViewDataBinding {
    @NonNull
    public final ImageView itemNodeSuperTitleIco;
    @NonNull
    public final TextView itemNodeSuperTitleLoad;
    @NonNull
    public final TextView itemNodeSuperTitleMs;
    @NonNull
    public final TextView itemNodeSuperTitleName;
    @Bindable
    protected Nodes mModel;

    /**
     * All four views are required parameters. The subclass takes them from its bindings array, so
     * each one must exist in the layout.
     */
    protected RecyclerItemNodeSuperTitleBinding(Object _bindingComponent, View _root,
        int _localFieldCount, ImageView itemNodeSuperTitleIco, TextView itemNodeSuperTitleLoad,
        TextView itemNodeSuperTitleMs, TextView itemNodeSuperTitleName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.itemNodeSuperTitleIco = itemNodeSuperTitleIco;
        this.itemNodeSuperTitleLoad = itemNodeSuperTitleLoad;
        this.itemNodeSuperTitleMs = itemNodeSuperTitleMs;
        this.itemNodeSuperTitleName = itemNodeSuperTitleName;
    }

    /**
     * Implementations record the model, mark the binding dirty and request a rebind; a null model
     * is allowed.
     */
    public abstract void setModel(@Nullable Nodes model);

    @Nullable
    public Nodes getModel() {
        return mModel;
    }

    @NonNull
    public static RecyclerItemNodeSuperTitleBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component, which stays null unless DataBindingUtil.setDefaultComponent
        // was called.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperTitleBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // root supplies layout parameters for the header's top view, and the header is added to
        // root only when attachToRoot is true.
        return ViewDataBinding.<RecyclerItemNodeSuperTitleBinding>inflateInternal(inflater, R.layout.recycler_item_node_super_title, root, attachToRoot, component);
    }

    @NonNull
    public static RecyclerItemNodeSuperTitleBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must add the returned root
        // view to a container itself.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperTitleBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<RecyclerItemNodeSuperTitleBinding>inflateInternal(inflater, R.layout.recycler_item_node_super_title, null, false, component);
    }

    @NonNull
    public static RecyclerItemNodeSuperTitleBinding bind(@NonNull View view) {
        // Wraps an existing header view with the default component instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperTitleBinding bind(@NonNull View view,
        @Nullable Object component) {
        return (RecyclerItemNodeSuperTitleBinding)bind(component, view, R.layout.recycler_item_node_super_title);
    }
}
