package res.material.values.attrs;

import com.oblania.app.R;

/** Theme attribute ids, under the names the code uses. */
public final class ThemeAttrs {
    /**
     * Each value is the R.attr id of the same name.
     */
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.themeOverlay;
}
