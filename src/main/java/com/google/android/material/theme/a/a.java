/*
 * Builds the Context a view should inflate with. c reads a theme overlay from the view's
 * attributes or its default style, wraps the context in a ContextThemeWrapper for that overlay,
 * and then layers the view's own theme attribute on top. Each reader obtains and recycles its own
 * TypedArray.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import res.material.values.attrs.ThemeAttrs;

public class a {
    private static final int[] THEME_ATTRS = {android.R.attr.theme, ThemeAttrs.theme};
    private static final int[] THEME_OVERLAY_ATTRS = {ThemeAttrs.themeOverlay};

    private static int readThemeId(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int androidThemeId = attributes.getResourceId(0, 0);
        int appThemeId = attributes.getResourceId(1, 0);
        attributes.recycle();
        // The platform attribute wins. If android:theme is unset and the ThemeAttrs entry is X,
        // the result is X; 0 means neither is set.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int readThemeOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int themeOverlayId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return themeOverlayId;
    }

    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int themeOverlayId = readThemeOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a wrapper built for this same overlay, so
        // repeated calls don't stack identical wrappers.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;
        if (themeOverlayId != 0 && !alreadyWrapped) {
            ContextThemeWrapper wrapped = new ContextThemeWrapper(context, themeOverlayId);
            int themeId = readThemeId(context, attributeSet);
            if (themeId == 0) {
                return wrapped;
            }
            // Passing force=true lets the view's own theme override values the overlay set; the
            // theme id was read from the unwrapped context.
            wrapped.getTheme().applyStyle(themeId, true);
            return wrapped;
        }
        return context;
    }
}
