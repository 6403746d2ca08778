/*
 * Opens one activity, lets Host run what it started, then prints every visible non-empty text
 * depth-first and renders the window's decor view into a PNG.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the host's part of running the app under Robolectric. It starts the home screen, or
 * the activity named by -Dstart.activity, runs the services it starts (see Host), prints the texts the screen shows and saves it as target/screenshot.png.
 * Not part of the test suite; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "Activity000");
        Host host = new Host();
        // The property holds a bare class name resolved in this package; asSubclass throws if the
        // class is not an Activity.
        Activity activity = Robolectric.setupActivity(
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels rather than an empty image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
