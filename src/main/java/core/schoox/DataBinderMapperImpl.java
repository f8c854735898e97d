package core.schoox;

import androidx.databinding.DataBinderMapper;

/** The core's layouts have no bindings: it returns none. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public int getLayoutId(String tag) {
        // 0 for every tag: no layout here has a binding.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No binding ids exist, so none has a name.
        return null;
    }
}
