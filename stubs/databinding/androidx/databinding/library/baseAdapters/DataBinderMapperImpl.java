// Stand-in for the data-binding runtime's base adapters mapper (not on Maven Central): it maps no layouts.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Null for every id, unlike the runtime.
        return null;
    }
}
