/*
 * Aliases the app's generated R.string ids under the names the library code uses, such as
 * LibStrings.ok for MainActivity's dialog button. Each field only holds the id; the texts live in
 * the app's string resources.
 */
package com.xway.app;

import com.oblania.app.R;

/** String ids of the shared library's texts, under the names the code uses. */
public final class LibStrings {
    public static final int download_started = R.string.download_started;
    public static final int download_progress = R.string.download_progress;
    public static final int download_complete = R.string.download_complete;
    public static final int tip_title = R.string.tip_title;
    public static final int ok = R.string.ok;
    public static final int migrate_loading = R.string.migrate_loading;
    public static final int migrate_progress = R.string.migrate_progress;
    public static final int check = R.string.check;
    public static final int checking = R.string.checking;
    public static final int check_failed_title = R.string.check_failed_title;
    public static final int check_failed_message = R.string.check_failed_message;
}
