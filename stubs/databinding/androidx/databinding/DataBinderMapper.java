// Stand-in for the data-binding runtime's DataBinderMapper (not on Maven Central).
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }

    /** The binding of the layout's view, or null when the layout has none. */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Null here; the runtime's method is abstract.
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        return null;
    }

    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int localId);
}
