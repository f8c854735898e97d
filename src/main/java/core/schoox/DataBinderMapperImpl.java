package core.schoox;

import androidx.databinding.DataBinderMapper;

/** The core's layouts have no bindings: it returns none. */
public class DataBinderMapperImpl extends DataBinderMapper {
}
