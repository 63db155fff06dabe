package res.app.values;

import com.oblania.app.R;

/** String ids of the app's res/, under the names the code uses. */
public final class AppStrings {
    public static final int channel_name = R.string.channel_name;
    public static final int check_target = R.string.check_target;
    /**
     * The server URL used when the "settings" preferences hold no base_url.
     */
    public static final int base_url = R.string.base_url;
    public static final int update_prompt = R.string.update_prompt;
}
