/*
 * Builds MainActivity after TestHost.prepare, idles the main looper until the layout exists, then
 * walks the decor view twice: once through print into a text dump for the console, and once by
 * drawing it into an ARGB bitmap that is written as a PNG. No assertion is made, so the run fails
 * only if setup, drawing or writing the file throws.
 */
package net.ralnelix.rajaongkir;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs MainActivity under Robolectric, the Android host here, with the
 * rates API stand-in on 127.0.0.1; prints what the screen shows and writes target/screenshots/main.png.
 * It is not one of the tests: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, null).setup().get();
        // idleUntil returns false after twenty seconds without throwing, so a missing button shows
        // up only as a thin dump; the extra 500 ms lets the first requests settle.
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnPeriksa) != null);
        TestHost.idleFor(500);

        StringBuilder shown = new StringBuilder("== " + activity.getTitle() + " ==\n");
        print(activity.getWindow().getDecorView(), shown);
        System.out.println(shown);

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** Each shown text, or a field's hint where it is empty, in screen order. */
    private static void print(View view, StringBuilder shown) {
        // Returning here also skips every child, so a hidden or off-screen container hides its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.isShown() || view.getGlobalVisibleRect(new android.graphics.Rect()) == false) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                shown.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                shown.append('[').append(text.getHint()).append("]\n");
            }
        }
        // Depth first, with children taken by index, which gives the dump its screen order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
