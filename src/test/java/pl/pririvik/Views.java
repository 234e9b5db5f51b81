package pl.pririvik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/** Finds what a user would tap by its label, for views the layouts give no id. */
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
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    public static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }
}
