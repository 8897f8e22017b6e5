/*
 * Declares the views and static factories for the recycler_item_node_super row, whose model is a
 * Nodes.NodeBean. The overloads that take no component fill in DataBindingUtil's default component
 * and forward to the deprecated variants. Those variants call the library's inflateInternal or
 * bind with this layout id. A concrete subclass implements setModel and decides which mapped view
 * is passed for each field.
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
import com.torrelio.youtu.views.NodeLoadView;

@SuppressWarnings("unchecked")
public abstract class RecyclerItemNodeSuperBinding extends ViewDataBinding {
    @NonNull
    public final ImageView iconDb;
    @NonNull
    public final NodeLoadView itemNodeLoadView;
    @NonNull
    public final View itemNodeSuperClick;
    @NonNull
    public final ImageView itemNodeSuperIcon;
    @NonNull
    public final TextView itemNodeSuperInfo;
    @NonNull
    public final TextView itemNodeSuperMs;
    @NonNull
    public final TextView itemNodeSuperName;
    @NonNull
    public final ImageView itemNodeSuperSelect;
    @Bindable
    protected Nodes.NodeBean mModel;

    protected RecyclerItemNodeSuperBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView iconDb, NodeLoadView itemNodeLoadView, View itemNodeSuperClick,
        ImageView itemNodeSuperIcon, TextView itemNodeSuperInfo, TextView itemNodeSuperMs,
        TextView itemNodeSuperName, ImageView itemNodeSuperSelect) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconDb = iconDb;
        this.itemNodeLoadView = itemNodeLoadView;
        this.itemNodeSuperClick = itemNodeSuperClick;
        this.itemNodeSuperIcon = itemNodeSuperIcon;
        this.itemNodeSuperInfo = itemNodeSuperInfo;
        this.itemNodeSuperMs = itemNodeSuperMs;
        this.itemNodeSuperName = itemNodeSuperName;
        this.itemNodeSuperSelect = itemNodeSuperSelect;
    }

    /**
     * The implementation stores the model and schedules a rebind; null is accepted and clears the
     * bound text on the next pass.
     */
    public abstract void setModel(@Nullable Nodes.NodeBean model);

    @Nullable
    public Nodes.NodeBean getModel() {
        return mModel;
    }

    @NonNull
    public static RecyclerItemNodeSuperBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default component, which stays null unless the app has registered one through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot,
        @Nullable Object component) {
        // With attachToRoot true, the inflated row is added to root; with false, root only
        // supplies layout parameters for the row's top view.
        return ViewDataBinding.<RecyclerItemNodeSuperBinding>inflateInternal(inflater, R.layout.recycler_item_node_super, root, attachToRoot, component);
    }

    @NonNull
    public static RecyclerItemNodeSuperBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the layout parameters of the top view are not resolved until
        // the caller adds the row to a container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<RecyclerItemNodeSuperBinding>inflateInternal(inflater, R.layout.recycler_item_node_super, null, false, component);
    }

    @NonNull
    public static RecyclerItemNodeSuperBinding bind(@NonNull View view) {
        // Wraps a row view that already exists instead of inflating a new one, using the default
        // component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static RecyclerItemNodeSuperBinding bind(@NonNull View view,
        @Nullable Object component) {
        // The cast depends on the library returning the binding class registered for
        // recycler_item_node_super.
        return (RecyclerItemNodeSuperBinding)bind(component, view, R.layout.recycler_item_node_super);
    }
}
