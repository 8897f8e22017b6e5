/*
 * Binds a node header from a Nodes model: area_name fills the name text view, and area_icon goes
 * with the icon view to NodeActivity.loadAreaIco. setModel and invalidateAll only set dirty bits
 * and request a rebind. executeBindings reads and clears those bits under the lock before writing
 * the views. Two ids are pinned to slots 3 and 4. Root, icon and name are found by their binding
 * tags in slots 0 to 2.
 */
package com.torrelio.youtu.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrelio.youtu.BR;
import com.torrelio.youtu.R;

public class RecyclerItemNodeSuperTitleBindingImpl extends RecyclerItemNodeSuperTitleBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_node_super_title_ms, 3);
        sViewsWithIds.put(R.id.item_node_super_title_load, 4);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public RecyclerItemNodeSuperTitleBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots, 0 through 4, where 4 is the highest slot in the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private RecyclerItemNodeSuperTitleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Matches the base order: slot 1 icon, 4 load text, 3 ms text, 2 name. Moving a view in
        // the id table without moving it here would hand the base the wrong view or fail a cast.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Removes the mapping tags from the tag-located views once they are in the array.
        this.itemNodeSuperTitleIco.setTag(null);
        this.itemNodeSuperTitleName.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting 0x2 alone is enough, since any bit within the 0x3 mask causes a full
                // rewrite of both views.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The flags start non-zero, so a new header reports pending bindings until its first
            // pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than BR.model returns false and leaves the binding unchanged.
        if (BR.model == variableId) {
            setModel((com.torrelio.youtu.pojo.Nodes) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable com.torrelio.youtu.pojo.Nodes Model) {
        // Only the dirty bit is guarded by the lock; the model field is assigned just before it.
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so changes never arrive here to dirty the binding.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Zeroing inside the same locked block lets a setModel made during the write set a new
            // bit, which schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.torrelio.youtu.pojo.Nodes Model = mModel;
        java.lang.String modelArea_name = null;
        java.lang.String modelArea_icon = null;

        // Example: the first pass after construction sees flags 0x2, or 0x3 if a model was set,
        // and either value passes the mask. A null model keeps both strings null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Model != null) {
                    // read Model.area_name
                    modelArea_name = Model.getArea_name();
                    // read Model.area_icon
                    modelArea_icon = Model.getArea_icon();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // loadAreaIco receives null when there is no model, and the name text is cleared in
            // the same pass.
            com.torrelio.youtu.ui.NodeActivity.loadAreaIco(this.itemNodeSuperTitleIco, modelArea_icon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemNodeSuperTitleName, modelArea_name);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): null
    flag mapping end*/
}
