/*
 * Shows a one-button dialog built from the custom_dialog_user_no_login layout, where the close
 * button dismisses it. onCreateDialog inflates the layout, adjusts it on old API levels, attaches
 * the close listener and returns an AlertDialog with a transparent window background.
 */
package pl.pririvik.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import pl.pririvik.R;

public class CustomAlertDialog extends DialogFragment {

    /**
     * A single listener instance serves the close button; dismiss() closes this fragment together
     * with its dialog.
     */
    private final View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        View v = View.inflate(getActivity(), R.layout.custom_dialog_user_no_login, null);

        builder.setView(v);
        Button dialogCloseBtn;

        // On API level 21 and below, the root gets a solid color and the view with id linear loses
        // its margins. The cast requires that view's parent to be a RelativeLayout, or it throws
        // ClassCastException. The same params object is then set on the root.
        if(Build.VERSION.SDK_INT <= 21){
            v.setBackgroundColor(Color.parseColor("#181b1d"));
            RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams)v.findViewById(R.id.linear).getLayoutParams();
            linearLayoutParams.setMargins(0,0,0,0);
            v.setLayoutParams(linearLayoutParams);
        }

        dialogCloseBtn = v.findViewById(R.id.dialogCloseBtn);

        dialogCloseBtn.setOnClickListener(onOkClickListener);


        AlertDialog dialog = builder.create();

        // With a transparent window, only what the inflated layout draws is visible around its
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
