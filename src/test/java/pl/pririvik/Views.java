package pl.pririvik;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** What a user sees and taps: views by label (for those without an id), list rows, the shown dialog. */
public final class Views {

    private Views() {
    }

    public static View withText(View root, CharSequence text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contentEquals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the view labelled with the given string resource. */
    public static void click(Activity activity, int textRes) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(textRes));
        if (view == null)
            throw new AssertionError("no view labelled " + activity.getString(textRes));
        view.performClick();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * FileProvider keeps each authority's roots in a static map from its first use, while Robolectric gives every test
     * a new cache directory: forget them, as a new process would.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A row of a list as its adapter draws it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A view of the dialog the activity shows under the tag "Dialog", or null when none is shown. */
    public static View dialogView(FragmentActivity activity, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog().findViewById(id);
    }

    /** The title of the dialog shown under the tag "Dialog". */
    public static String dialogTitle(FragmentActivity activity) {
        return ((TextView) dialogView(activity, R.id.dialogHeaderText)).getText().toString();
    }

    /** The page a WebView shows from its last loadData: plain data, being a data URL, ends at its first '#'. */
    public static String page(WebView view) {
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        return "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : data.data.split("#", 2)[0];
    }

    public static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }
}
