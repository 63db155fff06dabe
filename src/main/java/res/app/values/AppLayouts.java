package res.app.values;

import com.oblania.app.R;

/** Layout ids of the app's res/, under the names the code uses. */
public final class AppLayouts {
    /**
     * Each value is the R.layout id of the same name.
     */
    public static final int activity_migrate = R.layout.activity_migrate;
    public static final int activity_web_view = R.layout.activity_web_view;
}
