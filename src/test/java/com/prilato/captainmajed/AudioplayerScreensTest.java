/*
 * Runs once per class listed in screens, opening that screen twice with AudioplayerTest.open
 * against the content server on its fixed port. The resource names that give the expected texts
 * are derived from the class name, so a new screen needs only its class added to the list and
 * matching titles_, descriptions_ and playlist_ resources. open clears ran each time, so the
 * checks on EXPAND and LOAD see only the services that open started.
 */
package com.prilato.captainmajed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the ten screens opens and lists its playlist: expanded from its arrays (and saved) the
 * first time, loaded from the saved file the next. What the screen shows then is written to
 * target/screens/<screen>.txt and .png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerScreensTest {

    /**
     * name = "{0}" labels each run with the simple class name passed as the first parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each row holds the label and the class that the constructor keeps.
        for (Class<?> screen : Arrays.asList(Audioplayer_1588466944_5a3fddd88f.class, Audioplayer_1588466947_e53accd423.class,
                Audioplayer_1588466947_f77ea47a96.class, Audioplayer_1588466948_4a92f1f181.class, Audioplayer_1588466948_5d53e72a67.class,
                Audioplayer_1588466948_605801a90a.class, Audioplayer_1588466948_8e8f693658.class, Audioplayer_1588466948_d616cc67eb.class,
                Audioplayer_1588466948_daeb34dfdf.class, Audioplayer_1588466949_41b76383a1.class))
            screens.add(new Object[] { screen.getSimpleName(), screen });
        return screens;
    }

    @Rule
    public final AudioplayerTest.ContentServerRule content = new AudioplayerTest.ContentServerRule();
    private final Class<? extends Audioplayer> screen;

    public AudioplayerScreensTest(String name, Class<? extends Audioplayer> screen) {
        this.screen = screen;
    }

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        String name = screen.getSimpleName();
        // The text after the last underscore names this screen's resources: titles_, descriptions_
        // and playlist_ followed by it.
        String hash = name.substring(name.lastIndexOf('_') + 1);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> expected = new ArrayList<>();
        String[] titles = resources.getStringArray(resources.getIdentifier("titles_" + hash, "array", "com.prilato.captainmajed"));
        String[] descriptions = resources.getStringArray(resources.getIdentifier("descriptions_" + hash, "array", "com.prilato.captainmajed"));
        // Titles and descriptions interleave, title then description for each track in list order;
        // descriptions must hold at least as many entries as titles.
        for (int i = 0; i < titles.length; i++)
            expected.addAll(Arrays.asList(titles[i], descriptions[i]));
        // The action bar, drawn after the list, shows the playlist's title.
        expected.add(resources.getString(resources.getIdentifier("playlist_" + hash, "string", "com.prilato.captainmajed")));

        Audioplayer first = AudioplayerTest.open(screen);
        assertTrue(AudioplayerTest.ran.stream().anyMatch(s -> s.endsWith("action.EXPAND")));
        // The expanded playlist is saved under the class's simple name plus ".playlist", which the
        // second open reads back.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(name + ".playlist").exists());
        View shown = first.getWindow().getDecorView();
        assertEquals(expected, AudioplayerTest.visibleTexts(shown));

        // ran was cleared again, so LOAD without EXPAND shows that the saved file was used.
        Audioplayer next = AudioplayerTest.open(screen);
        assertTrue(AudioplayerTest.ran.stream().anyMatch(s -> s.endsWith("action.LOAD")));
        assertFalse(AudioplayerTest.ran.stream().anyMatch(s -> s.endsWith("action.EXPAND")));
        shown = next.getWindow().getDecorView();
        assertEquals(expected, AudioplayerTest.visibleTexts(shown));

        File dir = new File("target/screens");
        dir.mkdirs();
        Files.write(new File(dir, name + ".txt").toPath(), AudioplayerTest.visibleTexts(shown));
        // Drawn at the decor view's laid-out size; NATIVE graphics mode makes the drawing produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
