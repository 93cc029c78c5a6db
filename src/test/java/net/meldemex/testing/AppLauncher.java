/*
 * Renders the real main screen once against an API server running outside this JVM. The base URL
 * comes from the API_BASE environment variable and the client program is installed. MainActivity
 * is then set up, and the ping service it requested is run before the texts are read and the
 * window is drawn to a PNG.
 */
package net.meldemex.testing;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.meldemex.app.vpn.MainActivity;
import net.meldemex.app.zerovpp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as ./run asks: the system's part only. The API/VPN stand-in runs
 * apart, at API_BASE. Prints the main screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.setApiBase(app, System.getenv("API_BASE"));
        TestEnv.installClient(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity queues the PingService start. This call runs it and waits for it
        // to end, so the texts below are read after the ping.
        TestEnv.runStartedPingService(app);
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("Server: " + ((TextView) activity.findViewById(R.id.textViewCountry)).getText());
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.buttonConnect)).getText());
        View decor = activity.getWindow().getDecorView();
        // The decor view has its size from setup's layout, and NATIVE graphics mode is what makes
        // draw put real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
