package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import res.material.values.attrs.ThemeAttrs;

public class a {
    private static final int[] a = {android.R.attr.theme, ThemeAttrs.theme};
    private static final int[] b = {ThemeAttrs.themeOverlay};

    private static int a(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, a);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    private static int b(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, b, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int readDefaultStyleId = b(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyWrapped = true;
        if (!(context instanceof ContextThemeWrapper) || ((ContextThemeWrapper) context).getThemeResId() != readDefaultStyleId) {
            alreadyWrapped = false;
        }
        if (readDefaultStyleId != 0 && !alreadyWrapped) {
            ContextThemeWrapper wrapped = new ContextThemeWrapper(context, readDefaultStyleId);
            int readThemeOverlayId = a(context, attributeSet);
            if (readThemeOverlayId == 0) {
                return wrapped;
            }
            wrapped.getTheme().applyStyle(readThemeOverlayId, true);
            return wrapped;
        }
        return context;
    }
}
