package com.torrelio.youtu;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.databinding.ActivityUserBinding;
import com.torrelio.youtu.databinding.ActivityValidateNumberBinding;
import com.torrelio.youtu.databinding.ActivityWebBinding;
import com.torrelio.youtu.databinding.RecyclerItemNodeNormalBindingImpl;
import com.torrelio.youtu.databinding.RecyclerItemNodeSuperBindingImpl;
import com.torrelio.youtu.databinding.RecyclerItemNodeSuperTitleBindingImpl;

/**
 * The app's layout-id -> binding table (the class the data-binding compiler would generate); DataBindingUtil
 * creates every data binding through it.
 */
public class DataBinderMapperImpl {
    /** The binding of the given layout's root view, or null for a layout without one. */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layout with no case gets null, so every bound layout needs an entry here. The activity
        // bindings take no component.
        switch (layoutId) {
            case R.layout.activity_user:
                return new ActivityUserBinding(view);
            case R.layout.activity_validate_number:
                return new ActivityValidateNumberBinding(view);
            case R.layout.activity_web:
                return new ActivityWebBinding(view);
            case R.layout.recycler_item_node_normal:
                return new RecyclerItemNodeNormalBindingImpl(component, view);
            case R.layout.recycler_item_node_super:
                return new RecyclerItemNodeSuperBindingImpl(component, view);
            case R.layout.recycler_item_node_super_title:
                return new RecyclerItemNodeSuperTitleBindingImpl(component, view);
            default:
                return null;
        }
    }
}
