// The start command's example (not a test, not part of the app): it plays the host's part only.
/*
 * It attaches the device stand-in (a TMD5 on USB), launches MainActivity under Robolectric, lets
 * it settle, saves a screenshot of what it shows to target/start-app.png and prints where. Run it
 * with
 *   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (the plain `mvn test` does not pick it up: its name does not end in Test).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import ikey.device.Devices;

import obdabex.com.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceStandIn.plugUsb(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceStandIn.settle();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", "start-app.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started with " + Devices.LIST[Devices.getCurrent()].getClass().getSimpleName()
                + " attached; its screen is saved in " + file);
        Devices.stop(activity);
    }
}
