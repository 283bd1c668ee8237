/*
 * Resolves the launcher Intent through the package manager, checks that it names LoginActivity,
 * starts that activity with it and asserts that the title and the login labels appear. It then
 * lays the window out at 1080×1920, draws it into a bitmap and writes target/first-screen.png,
 * printing both the screen text and the file path.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as Android does: the manifest's launcher activity. Prints what the first screen
 * shows and saves a screenshot to target/first-screen.png (README: start the app).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test public void launcherShowsLoginScreen() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        String shown = screen(a);
        System.out.println("First screen shows:\n" + shown);
        for (String s : new String[]{"微聊", "账号", "密码", "登录"}) assertTrue(s, shown.contains(s));

        View root = a.getWindow().getDecorView();
        // Measured and laid out at a fixed 1080×1920 so draw has a size to render; the class's
        // NATIVE graphics mode lets the bitmap get real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/first-screen.png");
        // Creates target/ if it does not exist yet, so the FileOutputStream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
