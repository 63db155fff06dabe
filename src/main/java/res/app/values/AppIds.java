package res.app.values;

import com.oblania.app.R;

/** View ids of the app's layouts, under the names the code uses. */
public final class AppIds {
    /**
     * Each value is the R.id of the same name. The tests look up status_text and progress_bar
     * through R.id directly.
     */
    public static final int status_text = R.id.status_text;
    public static final int progress_bar = R.id.progress_bar;
    public static final int close_button = R.id.close_button;
    public static final int extra_button = R.id.extra_button;
    public static final int open_button = R.id.open_button;
    public static final int check_button = R.id.check_button;
    public static final int message_text = R.id.message_text;
    public static final int web_view = R.id.web_view;
}
