/*
 * Starts the launcher activity, then pumps the main looper until that activity asks to start
 * another, and builds MainActivity from the intent it asked for. With MainActivity idle, the
 * window's view tree is walked for its visible texts, and the same tree is drawn into a bitmap
 * that is written out as PNG.
 */
package com.lordavia.videomp3converter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.videomp3converter.activity.MainActivity;
import com.lordavia.videomp3converter.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app in Robolectric from its launcher activity, idles until
 * MainActivity shows, prints the texts on screen and saves a screenshot to target/main-activity.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // At most 200 rounds. Each round sleeps 20 ms of real time so background work can run,
        // then advances the looper clock by 500 ms so delayed posts fire. That allows up to 100 s
        // of looper time in about 4 s of wall time.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Passing the intent the splash started keeps whatever data or extras it put there.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the posts queued during setup, so the tree is complete before it is printed and
        // drawn.
        shadowOf(getMainLooper()).idle();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " - " + main.getTitle());
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which comes from the w360dp-h640dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory.
        File out = new File("target/main-activity.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Pre-order walk that prunes any view that is not VISIBLE, together with its whole subtree.
     * Buttons are TextViews, so their labels print too; empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
