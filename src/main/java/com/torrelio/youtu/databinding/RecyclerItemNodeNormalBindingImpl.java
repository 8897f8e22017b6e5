/*
 * Binds one node row from a Nodes model: the area name goes into a text view and the area icon
 * string is handed, together with the icon view, to NodeActivity.loadAreaIco. setModel and
 * invalidateAll only record dirty bits and request a rebind. executeBindings later takes and
 * clears those bits under the lock and writes the views. Three view ids are pinned to fixed slots
 * of the bindings array so that the base constructor receives each view in the right parameter.
 */
package com.torrelio.youtu.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrelio.youtu.BR;
import com.torrelio.youtu.R;

public class RecyclerItemNodeNormalBindingImpl extends RecyclerItemNodeNormalBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 3 to 5 hold views found by id; slots 0 to 2 (root, icon, name) are found by their
        // binding tags, which is why the constructor clears those tags afterwards.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_node_normal_select, 3);
        sViewsWithIds.put(R.id.item_node_normal_ms, 4);
        sViewsWithIds.put(R.id.item_node_selected, 5);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public RecyclerItemNodeNormalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 6 is the length of the bindings array, one past the highest slot (5) used in the
        // constructor below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private RecyclerItemNodeNormalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order must match the base constructor: slot 1 icon, 4 ms text, 2 name, 3 select, 5
        // selected; a swap either fails a cast or wires the wrong view. The 0 means no observable
        // fields are watched.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            );
        // Tags used only for mapping are removed so they do not stay on the views after binding.
        this.itemNodeNormalIcon.setTag(null);
        this.itemNodeNormalName.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Puts 0x2 in the flags so the first executeBindings writes the views even if no model is
        // ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A plain assignment is enough here, because executeBindings reacts to 0x1 and 0x2
                // in the same way.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, including the all-ones starting value, so a fresh binding
            // reports pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.model is accepted; any other id returns false so the caller learns the variable
        // does not belong to this layout. A value of another type makes the cast throw
        // ClassCastException.
        if (BR.model == variableId) {
            setModel((com.torrelio.youtu.pojo.Nodes) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable com.torrelio.youtu.pojo.Nodes Model) {
        this.mModel = Model;
        synchronized(this) {
            // Only the flag update is locked; the model reference itself is written just before,
            // outside the lock.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change can ever mark this binding
        // dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the flags in one locked step means a setModel that arrives while
            // the views are being written sets a new bit and is handled on the next pass instead
            // of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.torrelio.youtu.pojo.Nodes Model = mModel;
        java.lang.String modelArea_name = null;
        java.lang.String modelArea_icon = null;

        // Mask 0x3 covers both the model bit and the invalidate bit. For example, after
        // invalidateAll alone the flags are 0x2, 0x2 & 0x3 = 2, so the views are refreshed from
        // the current model. A null model leaves both strings null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Model != null) {
                    // read Model.area_name
                    modelArea_name = Model.getArea_name();
                    // read Model.area_icon
                    modelArea_icon = Model.getArea_icon();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // When the model is null, null is passed for both the icon and the text, so a recycled
            // row is blanked instead of keeping the previous item's values.
            com.torrelio.youtu.ui.NodeActivity.loadAreaIco(this.itemNodeNormalIcon, modelArea_icon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemNodeNormalName, modelArea_name);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): null
    flag mapping end*/
}
