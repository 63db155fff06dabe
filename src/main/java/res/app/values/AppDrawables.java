package res.app.values;

import com.oblania.app.R;

/** Drawable ids of the app's res/, under the names the code uses. */
public final class AppDrawables {
    /**
     * The icon of MainActivity's update dialog.
     */
    public static final int app_icon = R.drawable.app_icon;
}
