package com.x0.strai.frep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import device.DeviceStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher FingerActivity built and resumed under Robolectric as a user has it
 * (LauncherTest.launchWithHelper: the helper it installs started with key mykey, the key typed into the
 * settings), the replay service it starts run as Android runs it, and what its screen shows saved as
 * target/launcher.png (path printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceStandIn.class)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        FingerActivity launcher = LauncherTest.launchWithHelper("mykey");
        LauncherTest.runStartedService(launcher);

        View screen = launcher.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The launcher's screen: " + png);
    }
}
