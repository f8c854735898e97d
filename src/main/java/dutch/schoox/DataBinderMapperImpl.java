/*
 * Data-binding mapper for this module that owns no bindings of its own. Both getDataBinder
 * overloads return null, getLayoutId returns 0 and convertBrIdToString returns null.
 * collectDependencies supplies the base-adapters mapper and the core module's mapper, which the
 * data-binding runtime consults for layouts this one does not handle.
 */
package dutch.schoox;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty, so get() returns 0 for every id and the tag checks below never throw.
   */
  private static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);

  public DataBinderMapperImpl() {
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new core.schoox.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = tagRequiredLayouts.get(layoutId);
    if (localizedLayoutId > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
    // A null or empty array returns null before view[0] is read.
    if (view == null || view.length == 0) {
      return null;
    }
    int localizedLayoutId = tagRequiredLayouts.get(layoutId);
    if (localizedLayoutId > 0) {
      if (view[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
