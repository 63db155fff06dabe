/*
 * Robolectric tests that pass hand-built attribute sets to a.c and check the context that comes
 * back. They check its theme resource id, whether the context's theme resolves isLightTheme as
 * true, and whether it is the very same object.
 */
package com.google.android.material.theme.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.oblania.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An attribute the theme does not resolve leaves data at 0, so it reads as not light.
     */
    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void wrapsWithTheOverlayThenTheThemeAttribute() {
        // Only themeOverlay is set, naming the light AppCompat theme. The result is expected to be
        // a ContextThemeWrapper with that style id.
        AttributeSet overlayOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.themeOverlay, "@style/Theme.AppCompat.Light").build();
        Context wrapped = a.c(context, overlayOnly, 0, 0);
        assertEquals(R.style.Theme_AppCompat_Light, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertTrue(isLight(wrapped));
        // A second call on the returned context must hand back that same context.
        assertSame(wrapped, a.c(wrapped, overlayOnly, 0, 0));

        // Adding android:theme with the dark AppCompat overlay must make the result resolve as not
        // light.
        AttributeSet withTheme = Robolectric.buildAttributeSet().addAttribute(R.attr.themeOverlay, "@style/Theme.AppCompat.Light")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Dark").build();
        assertFalse(isLight(a.c(context, withTheme, 0, 0)));
    }

    @Test
    public void noOverlayGivesTheSameContext() {
        // With an empty attribute set the input context itself must come back.
        assertSame(context, a.c(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
