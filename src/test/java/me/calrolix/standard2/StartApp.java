/*
 * main runs the nested Screen test through JUnitCore, because the Android classes only work inside
 * Robolectric's runner. It prints each failure's trace to standard error and exits with 0 on
 * success and 1 otherwise. Screen launches MainActivity, waits for the initial choice fragment,
 * prints the visible texts depth-first and draws the decor view into a bitmap saved as a PNG.
 */
package me.calrolix.standard2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;

/**
 * The README's start command: the app's launcher activity under Robolectric, its host here, against
 * the stand-in server. It prints the texts on the first screen and writes a PNG of it.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {

        @Test
        public void launch() throws Exception {
            AppHarness.server();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            AppHarness.waitFor(() -> activity.getSupportFragmentManager()
                    .findFragmentById(R.id.welcomeFragment) instanceof InitialChoiceFragment);

            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory; mkdirs creates target when it is
            // missing.
            File png = new File("target", "start-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE is skipped together with all its children, so texts under
            // an invisible or gone parent are not printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Empty texts are left out, so only texts with content are printed, each indented by
            // two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
