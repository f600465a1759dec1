/*
 * Holds a fixed table of themable colour roles, each with a built-in light and dark default, and
 * keeps per-mode user overrides in a private preferences file. Every read or write first runs a
 * one-time migration that replaces certain earlier light presets with the current defaults,
 * guarded by a stored revision number. Saving a colour also records the value it replaced under a
 * separate "last" key, so callers can offer the previous choice. resolve maps a hard-coded
 * light/dark pair back to its table entry to apply any override, and falls back to the pair
 * itself.
 */
package it.rallavia.guruautoreply;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AppPalette {
    private static final String PREFS = "user_palette";
    /**
     * The revision marker lives in the same file as the colours; once it reaches 2, the migration
     * returns at its first check.
     */
    private static final String LIGHT_DEFAULTS_REVISION = "light_defaults_revision";
    private static final int CURRENT_LIGHT_DEFAULTS_REVISION = 2;

    /**
     * One palette role: id forms the preference keys, and light and dark are the values used when
     * nothing is stored for that mode.
     */
    static final class Option {
        final String id;
        final String labelKey;
        final int light;
        final int dark;

        Option(String id, String labelKey, int light, int dark) {
            this.id = id;
            this.labelKey = labelKey;
            this.light = light;
            this.dark = dark;
        }

        /**
         * The parameter shadows the field, so the dark default is read through this.dark.
         */
        int original(boolean dark) {
            return dark ? this.dark : light;
        }
    }

    private static final List<Option> OPTIONS;

    static {
        // Table order is the order options() returns and the order resolve scans, so the first
        // entry whose light and dark defaults both match is the one used.
        List<Option> options = new ArrayList<>();
        options.add(new Option("page", "palette_page", 0xffe1e3e8, 0xff0b1220));
        options.add(new Option("status_bar", "palette_status_bar", 0xff314a9d, 0xff0b1220));
        options.add(new Option("surface", "palette_surface", 0xffebedf1, 0xff151f32));
        options.add(new Option("text", "palette_text", 0xff202b42, 0xffedf2fc));
        options.add(new Option("heading", "palette_heading", 0xff1a2b50, 0xfff4f6ff));
        options.add(new Option("secondary_text", "palette_secondary_text", 0xff65728a, 0xffb0bdd2));
        options.add(new Option("accent", "palette_accent", 0xff405fc4, 0xff91adff));
        options.add(new Option("primary_button", "palette_primary_button", 0xff405fc4, 0xff4869ce));
        options.add(new Option("header", "palette_header", 0xff314a9d, 0xff172b50));
        options.add(new Option("header_text", "palette_header_text", 0xffffffff, 0xffffffff));
        options.add(new Option("header_subtext", "palette_header_subtext", 0xffe6ebff, 0xffd9e3ff));
        options.add(new Option("quiet_button", "palette_quiet_button", 0xffd9dce2, 0xff24324c));
        options.add(new Option("quiet_button_text", "palette_quiet_button_text", 0xff354f9f, 0xffc3d2ff));
        options.add(new Option("success", "palette_success", 0xff176548, 0xff85ddb5));
        options.add(new Option("warning", "palette_warning", 0xff934426, 0xffffbd9e));
        options.add(new Option("automation_accent", "palette_automation_accent", 0xff4a69c9, 0xffa2b9ff));
        options.add(new Option("automation_detail", "palette_automation_detail", 0xff34445f, 0xffd0dcf2));
        options.add(new Option("danger_text", "palette_danger_text", 0xff8d4545, 0xffffb3ad));
        options.add(new Option("danger_surface", "palette_danger_surface", 0xffffe9e5, 0xff452c2b));
        options.add(new Option("warning_surface", "palette_warning_surface", 0xffffeee6, 0xff402a23));
        OPTIONS = Collections.unmodifiableList(options);
    }

    private AppPalette() {
    }

    static List<Option> options() {
        return OPTIONS;
    }

    /**
     * Returns the stored override for the role in the given mode, or the built-in default when
     * that key has never been written.
     */
    static int color(Context context, Option option, boolean dark) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migratePreviousLightDefaults(preferences);
        return preferences.getInt(valueKey(option, dark), option.original(dark));
    }

    static int original(Option option, boolean dark) {
        return option.original(dark);
    }

    /**
     * Reads the value that the most recent save displaced; before any save this is the built-in
     * default.
     */
    static int lastSaved(Context context, Option option, boolean dark) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migratePreviousLightDefaults(preferences);
        return preferences.getInt(lastKey(option, dark), option.original(dark));
    }

    static void save(Context context, Option option, boolean dark, int color) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migratePreviousLightDefaults(preferences);
        String key = valueKey(option, dark);
        // The displaced value is read before writing, so after saving 0xff112233 over an untouched
        // role, lastSaved returns the default and color returns 0xff112233.
        int previous = preferences.getInt(key, option.original(dark));
        // Color.rgb rebuilds the value with full opacity, so an input of 0x80112233 is stored as
        // 0xff112233; both keys change in a single apply.
        preferences.edit()
            .putInt(lastKey(option, dark), previous)
            .putInt(key, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)))
            .apply();
    }

    /**
     * Saves the default rather than deleting the key, so the replaced colour is still kept as the
     * last-saved value.
     */
    static void reset(Context context, Option option, boolean dark) {
        save(context, option, dark, option.original(dark));
    }

    /**
     * Each role is reset for light and then dark, each reset being its own save and apply.
     */
    static void resetAll(Context context) {
        for (Option option : OPTIONS) {
            reset(context, option, false);
            reset(context, option, true);
        }
    }

    /**
     * Both defaults must match because some roles share one of them, such as accent and
     * primary_button, which share a light default but differ in dark. A pair not in the table is
     * returned as given, picked by mode.
     */
    static int resolve(Context context, int lightColor, int darkColor, boolean dark) {
        for (Option option : OPTIONS) {
            if (option.light == lightColor && option.dark == darkColor) {
                return color(context, option, dark);
            }
        }
        return dark ? darkColor : lightColor;
    }

    /**
     * Resolves the colour for the night mode that the context is in.
     */
    static int resolve(Context context, int lightColor, int darkColor) {
        return resolve(context, lightColor, darkColor, night(context));
    }

    /**
     * True only when the configuration's night bits say yes; an undefined night mode counts as
     * light.
     */
    static boolean night(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void migratePreviousLightDefaults(SharedPreferences preferences) {
        if (preferences.getInt(LIGHT_DEFAULTS_REVISION, 0) >= CURRENT_LIGHT_DEFAULTS_REVISION) {
            return;
        }
        // The unlocked check skips the lock on the common path; the second check inside the lock
        // stops two threads from both migrating. apply updates the in-memory preferences at once,
        // so later checks see the new revision before it reaches disk.
        synchronized (AppPalette.class) {
            if (preferences.getInt(LIGHT_DEFAULTS_REVISION, 0) >= CURRENT_LIGHT_DEFAULTS_REVISION) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            // Only the light value and last-saved keys of page, surface and quiet_button are
            // examined; dark keys and other roles stay as stored.
            for (Option option : OPTIONS) {
                if (!"page".equals(option.id) && !"surface".equals(option.id)
                        && !"quiet_button".equals(option.id)) {
                    continue;
                }
                migrateStoredDefault(preferences, editor, valueKey(option, false), option);
                migrateStoredDefault(preferences, editor, lastKey(option, false), option);
            }
            // The revision is written even when nothing matched, so the scan runs once per
            // preferences file.
            editor.putInt(LIGHT_DEFAULTS_REVISION, CURRENT_LIGHT_DEFAULTS_REVISION).apply();
        }
    }

    // Replaces a stored light colour with the current default when it equals an earlier preset.
    private static void migrateStoredDefault(SharedPreferences preferences,
                                             SharedPreferences.Editor editor,
                                             String key, Option option) {
        // Absent keys are skipped so the migration never creates an override where none existed.
        if (!preferences.contains(key)) {
            return;
        }
        int stored = preferences.getInt(key, option.light);
        // Only page, surface and quiet_button reach here, so the default branch holds
        // quiet_button's earlier presets. A stored value that matches no earlier preset is treated
        // as a user choice and kept.
        boolean previousPreset = switch (option.id) {
            case "page" -> stored == 0xfff3f5fb || stored == 0xffe9ebef;
            case "surface" -> stored == 0xffffffff || stored == 0xfff4f4f6;
            default -> stored == 0xffe9edfa || stored == 0xffe1e3e8;
        };
        if (previousPreset) {
            editor.putInt(key, option.light);
        }
    }

    /**
     * Keys are the mode prefix plus the id, for example dark_status_bar; lastKey adds last_, for
     * example light_last_page.
     */
    private static String valueKey(Option option, boolean dark) {
        return (dark ? "dark_" : "light_") + option.id;
    }

    private static String lastKey(Option option, boolean dark) {
        return (dark ? "dark_last_" : "light_last_") + option.id;
    }
}
