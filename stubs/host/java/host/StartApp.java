/*
 * Host launcher (stands in for a device starting the app): starts the stand-in shop server of
 * stubs/server, lets Robolectric create the real AppPririvik and launch MainActivity, waits for
 * the screen to load and prints what the home screen shows. Run by the README's start command.
 */
package host;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.pririvik.MainActivity;
import pl.pririvik.R;
import stubserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getString(R.string.app_name) + ": home screen ==");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity);
        TextView counter = activity.findViewById(R.id.btn_ilosc_powiadomien);
        System.out.println("notification counter: " + counter.getText());
    }

    private static void print(View view, MainActivity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.isClickable() && view.getId() != R.id.btn_ilosc_powiadomien) {
            System.out.println("button: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), activity);
        }
    }
}
