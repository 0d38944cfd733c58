package res;

import com.cc.hongqi.smartdvr.R;

/**
 * String resource ids under the names the helpers use.
 */
public abstract class AppResources {

    public static final int need_camera_permission = R.string.need_camera_permission;
    public static final int need_storage_permission = R.string.need_storage_permission;
    public static final int need_location_permission = R.string.need_location_permission;
    public static final int need_telephone_permission = R.string.need_telephone_permission;
    public static final int permission_don_allow = R.string.permission_don_allow;
    public static final int permission_setting = R.string.permission_setting;
    public static final int app_suffix = R.string.app_suffix;
}
