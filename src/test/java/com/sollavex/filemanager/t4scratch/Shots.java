package com.sollavex.filemanager.t4scratch;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Shots {
    static void png(View root, String out) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
    }
    @Test public void consent() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.google.ads.consent.ConsentInformation.getInstance(app).setDebugGeography(com.google.ads.consent.DebugGeography.DEBUG_GEOGRAPHY_EEA);
        android.app.Activity about = org.robolectric.Robolectric.buildActivity(com.sollavex.filemanager.activity.AboutActivity.class).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));
        png(about.getWindow().getDecorView(), "/tmp/t4/about2.png");
        TestScreens.clickText(about.getWindow().getDecorView(), app.getString(com.sollavex.filemanager.R.string.gdpr_consent));
        TestScreens.idle(Duration.ofMillis(100));
        Dialog d = ShadowDialog.getLatestDialog();
        png(d.getWindow().getDecorView(), "/tmp/t4/consent.png");
        d.findViewById(com.sollavex.filemanager.R.id.learn_more).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        Dialog p = ShadowDialog.getLatestDialog();
        png(p.getWindow().getDecorView(), "/tmp/t4/partners.png");
    }
    @Test public void exit() throws Exception {
        MainActivity main = TestScreens.startMain();
        main.onBackPressed();
        TestScreens.idle(Duration.ofMillis(1500));
        Dialog d = ShadowDialog.getLatestDialog();
        png(d.getWindow().getDecorView(), "/tmp/t4/exit.png");
        System.out.println(TestScreens.texts(d.getWindow().getDecorView()));
    }
}
