/*
 * Starts MainActivity under Robolectric with native graphics, waits for the first row's icon,
 * prints the activity title and the entry titles, then draws the window into a 720×1280 bitmap and
 * saves it as a PNG.
 */
package com.ralvitro.tidur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: runs the launcher in Robolectric, prints what it lists and writes
 * a screenshot to target/launcher.png. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        android.widget.ImageView icon = activity.findViewById(R.id.icon);
        // Glide decodes the row icons in the background and sets them on the main thread.
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        System.out.println(activity.getTitle());
        for (String title : MainActivityTest.entryTitles(activity)) {
            System.out.println("  " + title);
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's size so the drawing
        // fills the whole image.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so the file is written
        // relative to the working directory.
        File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
