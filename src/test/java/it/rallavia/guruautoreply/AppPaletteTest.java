/*
 * Robolectric tests for AppPalette's stored colours, run against the test application's
 * "user_palette" preferences, where keys are prefixed by mode. They check that a saved colour is
 * stored opaque and reaches SharedTextReaderActivity's root background. They also check that reset
 * and resetAll restore the defaults while lastSaved keeps the replaced colour, that resolve
 * substitutes a saved colour only when both defaults match an option, and that older light presets
 * are migrated once.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPaletteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks an option up by id among AppPalette.options() and fails the test with that id if none
     * matches.
     */
    private static AppPalette.Option option(String id) {
        for (AppPalette.Option option : AppPalette.options()) if (option.id.equals(id)) return option;
        throw new AssertionError(id);
    }

    @Test
    public void savedColourReachesTheReaderAndResetsKeepTheLastOne() {
        AppPalette.Option page = option("page");
        // The alpha byte is forced to full, so 0x80123456 reads back as 0xff123456. lastSaved
        // returns the colour the latest change replaced: after this save it is the page default,
        // and after the reset below it is the saved colour.
        AppPalette.save(app, page, false, 0x80123456);
        assertEquals(0xff123456, AppPalette.color(app, page, false));
        assertEquals(0xffe1e3e8, AppPalette.lastSaved(app, page, false));

        SharedTextReaderActivity reader = Robolectric.buildActivity(SharedTextReaderActivity.class,
                new Intent(Intent.ACTION_SEND)).setup().get();
        ViewGroup content = reader.findViewById(android.R.id.content);
        // The content frame's first child is the reader's outer view, and its first child is the
        // root whose background is checked.
        ViewGroup root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(0xff123456, ((ColorDrawable) root.getBackground()).getColor());

        AppPalette.reset(app, page, false);
        assertEquals(0xffe1e3e8, AppPalette.color(app, page, false));
        assertEquals(0xff123456, AppPalette.lastSaved(app, page, false));

        AppPalette.save(app, page, true, 0xff222222);
        // resetAll restores the dark default too, while lastSaved for dark still holds the colour
        // it replaced.
        AppPalette.resetAll(app);
        assertEquals(0xff0b1220, AppPalette.color(app, page, true));
        assertEquals(0xff222222, AppPalette.lastSaved(app, page, true));
    }

    @Test
    public void resolveMatchesBothDefaultsTogether() {
        AppPalette.save(app, option("header"), false, 0xff010203);
        // status_bar shares its light default with header, so only the pair tells them apart.
        assertEquals(0xff314a9d, AppPalette.resolve(app, 0xff314a9d, 0xff0b1220, false));
        // This pair matches the header option, which has a saved light colour, so that colour is
        // returned in light mode.
        assertEquals(0xff010203, AppPalette.resolve(app, 0xff314a9d, 0xff172b50, false));
        // Only the light value was saved, so in night mode the same pair resolves to its dark
        // default.
        assertEquals(0xff172b50, AppPalette.resolve(app, 0xff314a9d, 0xff172b50, true));
        // A pair that matches no option comes back unchanged, here as the dark value in night
        // mode.
        assertEquals(0xff999999, AppPalette.resolve(app, 0xff111111, 0xff999999, true));
    }

    @Test
    public void earlierLightPresetsMigrateOnceAndOtherColoursStay() {
        SharedPreferences preferences = app.getSharedPreferences("user_palette", 0);
        preferences.edit()
                .putInt("light_page", 0xfff3f5fb)
                .putInt("light_last_surface", 0xfff4f4f6)
                .putInt("light_quiet_button", 0xff445566)
                .putInt("dark_page", 0xfff3f5fb)
                .putInt("light_text", 0xffe9ebef)
                .commit();

        // A light key holding an earlier preset is moved to the current default; for the
        // last-saved surface the value becomes the one shown below.
        assertEquals(0xffe1e3e8, AppPalette.color(app, option("page"), false));
        assertEquals(0xffebedf1, AppPalette.lastSaved(app, option("surface"), false));
        // A value that is not a known earlier preset for its key stays, whether it is a custom
        // colour or, as for light_text, a colour that is only a preset elsewhere.
        assertEquals(0xff445566, AppPalette.color(app, option("quiet_button"), false));
        // Dark keys are untouched even when they hold the same value as a migrated light preset.
        assertEquals(0xfff3f5fb, AppPalette.color(app, option("page"), true));
        assertEquals(0xffe9ebef, AppPalette.color(app, option("text"), false));
        // Revision 2 is recorded, so the migration does not run again on later reads.
        assertEquals(2, preferences.getInt("light_defaults_revision", 0));

        // Once migrated, an old preset saved again is the user's own choice.
        preferences.edit().putInt("light_page", 0xfff3f5fb).commit();
        assertEquals(0xfff3f5fb, AppPalette.color(app, option("page"), false));
    }
}
