package com.torrelio.youtu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.pojo.Nodes;

/**
 * Base for the node list row that shows one Nodes area; the generated subclass binds the icon and name.
 */
public abstract class RecyclerItemNodeNormalBinding extends ViewDataBinding {
    public final ImageView itemNodeNormalIcon;
    public final TextView itemNodeNormalMs;
    public final TextView itemNodeNormalName;
    public final ImageView itemNodeSelected;
    /**
     * Read by the generated subclass when it rebinds; set it only through setModel so the row is
     * refreshed.
     */
    @Bindable
    protected Nodes mModel;

    protected RecyclerItemNodeNormalBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView itemNodeNormalIcon, TextView itemNodeNormalMs, TextView itemNodeNormalName,
        ImageView itemNodeNormalSelect, ImageView itemNodeSelected) {
        super(_bindingComponent, _root, _localFieldCount);
        this.itemNodeNormalIcon = itemNodeNormalIcon;
        this.itemNodeNormalMs = itemNodeNormalMs;
        this.itemNodeNormalName = itemNodeNormalName;
        this.itemNodeSelected = itemNodeSelected;
    }

    public abstract void setModel(Nodes model);

    /**
     * For a RecyclerView row pass attachToRoot false: root then only supplies layout params, and
     * the adapter adds the view itself.
     */
    public static RecyclerItemNodeNormalBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<RecyclerItemNodeNormalBinding>inflateInternal(inflater, R.layout.recycler_item_node_normal, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
