package ru.elletix.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import ru.elletix.stub.CallLogStand;
import ru.elletix.stub.Keystore;
import ru.elletix.stub.Site;
import ru.elletix.stub.SmsServiceStand;

/**
 * The README's start command (`mvn -q test -Dtest=Start`): Robolectric, the app's host here, starts the stand-in
 * site and installs the phone's stand-ins (Keystore, call log, SMS service), then MainActivity by a launcher
 * intent as Android does, prints what is on screen and writes a screenshot of the activity's window to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Site.get();
        Security.addProvider(new Keystore());
        Robolectric.setupContentProvider(CallLogStand.class, CallLog.AUTHORITY);
        SmsServiceStand.install();
        MainActivity a = Host.start();
        View root = a.getWindow().getDecorView();
        System.out.println("loaded: " + shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("on screen:");
        print(root, "  ");
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " «" + ((TextView) v).getText() + "»" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
