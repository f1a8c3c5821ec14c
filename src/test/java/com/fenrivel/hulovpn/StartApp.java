package com.fenrivel.hulovpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenrivel.hulovpn.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Starts the app from its launcher with the backend
 * stand-in, goes on until the main screen has the server list, prints the texts shown on it and
 * saves a screenshot as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
        System.out.println("backend stand-in: " + AppDriver.backend.getUrl());
    }

    @Test
    public void start() throws Exception {
        MainActivity main = AppDriver.launchToMain();
        View screen = main.getWindow().getDecorView();
        System.out.println("On screen:");
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
