package android.databinding;

import android.view.View;

import com.mivorio.dev513556.app473897.R;
import com.mivorio.dev513556.app473897.databinding.DashboardItemBinding;

/**
 * The layout-to-binding map the data binding compiler would generate (written by hand, as no
 * compiler runs here): R.layout.dashboard_item is the app's one bound layout.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    /**
     * Any other layout id gets null, so dashboard_item is the only layout that can be bound.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.dashboard_item) {
            return new DashboardItemBinding(bindingComponent, view);
        }
        return null;
    }

    /**
     * Bindings that span several root views: no layout here has one, so this always returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * The tag is the one the compiler writes on the layout's root view. Any other tag gives 0,
     * which is never a resource id.
     */
    int getLayoutId(String tag) {
        if ("layout/dashboard_item_0".equals(tag)) {
            return R.layout.dashboard_item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
