/*
 * Creates LoginActivity through Robolectric's full lifecycle after the server restart, then reads
 * its window's decor view twice: a depth-first walk prints each visible text view, and the same
 * view is drawn into an ARGB bitmap. NATIVE graphics mode is what lets draw() and compress()
 * produce real pixels rather than a blank image.
 */
package com.app.my.aniconnex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.my.aniconnex.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the Backendless stand-in with the
 * sample rows, creates LoginActivity as the host does, prints what its screen shows and saves a
 * picture of it to target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.restart("stubs/server/sample-data.txt");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(screen);

        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out, which setup() does by making the window visible.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/login-screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so children of a
        // hidden group never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, for example an empty EditText
            // prints "EditText: [" then its hint then "]".
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
