/*
 * Binds one node row from a Nodes.NodeBean: the bean's name and info strings are written into two
 * text views, and no image is set. setModel marks bit 0x1 and invalidateAll sets bit 0x2. Either
 * call requests a rebind, and executeBindings consumes the bits under the lock. The static id
 * table pins six views to slots 3 to 8 of the bindings array. Root, name and info are located by
 * their binding tags in slots 0 to 2.
 */
package com.torrelio.youtu.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrelio.youtu.BR;
import com.torrelio.youtu.R;

public class RecyclerItemNodeSuperBindingImpl extends RecyclerItemNodeSuperBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each id gets a fixed slot, for example icon_db at 4 and item_node_super_click at 8. The
        // constructor below reads exactly these slots, so the two lists must be changed together.
        sViewsWithIds.put(R.id.item_node_super_icon, 3);
        sViewsWithIds.put(R.id.icon_db, 4);
        sViewsWithIds.put(R.id.item_node_super_ms, 5);
        sViewsWithIds.put(R.id.item_node_load_view, 6);
        sViewsWithIds.put(R.id.item_node_super_select, 7);
        sViewsWithIds.put(R.id.item_node_super_click, 8);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public RecyclerItemNodeSuperBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: indices 0 through 8, matching the highest slot 8 used by
        // item_node_super_click.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private RecyclerItemNodeSuperBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order follows the base constructor's parameters: 4 iconDb, 6 load view, 8
        // click view, 3 icon, 2 info, 5 ms, 1 name, 7 select. The casts throw if a layout view
        // changes type, for example if the load view is not a NodeLoadView.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (com.torrelio.youtu.views.NodeLoadView) bindings[6]
            , (android.view.View) bindings[8]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[7]
            );
        // Only the tag-mapped views (info, name, root) have their mapping tags removed; views
        // found by id carry no such tag.
        this.itemNodeSuperInfo.setTag(null);
        this.itemNodeSuperName.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass so both text views start from the current model, or
        // from null if none has been set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits with 0x2 alone; this loses nothing, because the 0x3
                // check in executeBindings accepts either bit.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true while any bit is set, so it is true from construction until the first
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Accepts only BR.model. The cast expects a Nodes.NodeBean, so passing the outer Nodes
        // type here throws ClassCastException.
        if (BR.model == variableId) {
            setModel((com.torrelio.youtu.pojo.Nodes.NodeBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable com.torrelio.youtu.pojo.Nodes.NodeBean Model) {
        // The reference is written outside the lock, and the dirty bit is set inside it. The
        // rebind that follows reads mModel again when it runs.
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0 nothing is observed, so there is never a field change to
        // react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking the flags and zeroing them together lets a concurrent setModel set a fresh
            // bit, and that bit triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.torrelio.youtu.pojo.Nodes.NodeBean Model = mModel;
        java.lang.String modelName = null;
        java.lang.String modelInfo = null;

        // Example: after setModel on a clean binding the flags are 0x1, and 0x1 & 0x3 is non-zero,
        // so name and info are read. With a null model both stay null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Model != null) {
                    // read Model.name
                    modelName = Model.getName();
                    // read Model.info
                    modelInfo = Model.getInfo();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Null strings reach setText when the model is null, which empties the fields of a
            // reused row instead of leaving stale text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemNodeSuperInfo, modelInfo);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemNodeSuperName, modelName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): null
    flag mapping end*/
}
