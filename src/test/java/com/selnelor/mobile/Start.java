/*
 * Launches MainActivity in Robolectric against an in-process LicenceServer, then draws the
 * window's decor view into a bitmap, saves it as target/selnelor-start.png, and prints the server
 * base and the login status text.
 */
package com.selnelor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host here, Robolectric, against the licence-server stand-in.
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {
    @Test public void start() throws Exception {
        try (LicenceServer server = new LicenceServer(Paths.get("stubs/licence-server/licence-server.json"))) {
            // The property is set before buildActivity so it is already in place for anything that
            // setup() runs.
            System.setProperty("selnelor.api", server.base);
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = app.getWindow().getDecorView();
            // The size is read after setup() has laid the window out under the w1280dp-h800dp
            // landscape qualifier, and the NATIVE graphics mode makes draw() produce real pixels.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // PNG is lossless, so the quality argument of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream("target/selnelor-start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("SelneLor " + server.base + " · ekran: target/selnelor-start.png");
            // Harness.field is used as a reflective field lookup and read off the activity
            // instance.
            System.out.println(((TextView) Harness.field("loginStatus").get(app)).getText());
        }
    }
}
