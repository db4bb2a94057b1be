/*
 * Builds SettingsActivity the way a launch does and walks the top level of the preference screen,
 * printing each entry's title with a state label. It then draws the window's decor view into a
 * bitmap and writes it as a PNG. It asserts nothing; its output is the printed list and the image.
 */
package com.elvarel.ssonoff;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start example, not one of the tests: opens the app as its launcher does, prints
 * each setting with its state and saves the screen to target/settings.png.
 * Run: mvn -q test -Dtest=ShowSettings
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowSettings {

    @Test
    public void show() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GeneralPreferenceFragment fragment = (GeneralPreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        System.out.println(activity.getTitle());
        // Only direct children of the screen are listed, so a category prints once with [...].
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // The on label carries a trailing space so it is as wide as [off] and the titles line
            // up.
            String state = preference instanceof TwoStatePreference
                ? (((TwoStatePreference) preference).isChecked() ? "[on] " : "[off]")
                : "[...]";
            System.out.println(state + " " + preference.getTitle());
        }
        View screenView = activity.getWindow().getDecorView();
        // The decor view gets its size from the layout pass in setup, and NATIVE graphics mode
        // makes draw paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; PNG is lossless, so
        // the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/settings.png");
    }
}
