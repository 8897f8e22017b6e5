// Stand-in for androidx.databinding:databinding-runtime's DataBindingUtil (not served here): the members the app calls,
// dispatching through the app's layout-id -> binding table com.torrelio.youtu.DataBinderMapperImpl.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrelio.youtu.DataBinderMapperImpl;

public class DataBindingUtil {
    private static final DataBinderMapperImpl sMapper = new DataBinderMapperImpl();

    /** No default component is ever set in this app. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent component) {
        if (attachToParent) {
            inflater.inflate(layoutId, parent, true);
            // Binds only the last child; the library binds every view the layout added, as a merge
            // layout can add several.
            return bind(component, parent.getChildAt(parent.getChildCount() - 1), layoutId);
        }
        return bind(component, inflater.inflate(layoutId, parent, false), layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root, int layoutId) {
        return (T) sMapper.getDataBinder(component, root, layoutId);
    }

    /** Always sets the content view; returns the layout's binding, or null when it has none. */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(getDefaultComponent(), content.getChildAt(content.getChildCount() - 1), layoutId);
    }
}
