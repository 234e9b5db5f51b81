/*
 * Shows distance, name, street, hours and Sunday hours strings with a navigation button that runs
 * the caller's listener and then closes the dialog. The six-argument constructor stores
 * everything, and onCreate closes an instance without a listener. onCreateDialog inflates
 * dialog_map_info, fills the five text views and wires the button.
 */
package pl.pririvik.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import pl.pririvik.R;

public class MapInfoDialog extends DialogFragment {

    /**
     * The texts are shown exactly as given, with no formatting here, so the caller supplies the
     * distance as ready display text.
     */
    private String distance, name, street, hours, sundayHours;
    private View.OnClickListener listener;

    /**
     * An instance built this way keeps every text field and the listener null. The system builds
     * it so when it recreates the dialog, which then closes at once.
     */
    public MapInfoDialog() {

    }

    public MapInfoDialog(String distance, String name, String street, String hours, String sundayHours, View.OnClickListener listener) {
        this.distance = distance;
        this.name = name;
        this.street = street;
        this.hours = hours;
        this.sundayHours = sundayHours;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null listener marks an instance built through the no-arg path, which is then closed at
        // once.
        if (listener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        View v = View.inflate(getActivity(), R.layout.dialog_map_info, null);

        builder.setView(v);

        // On API level 21 and below, this sets a solid root color and zero margins on the view
        // with id linear, whose parent must be a RelativeLayout or the cast fails. It then reuses
        // those params for the root.
        if(Build.VERSION.SDK_INT <= 21){
            v.setBackgroundColor(Color.parseColor("#181b1d"));
            RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams)v.findViewById(R.id.linear).getLayoutParams();
            linearLayoutParams.setMargins(0,0,0,0);
            v.setLayoutParams(linearLayoutParams);
        }

        // The local names name, street, hours and sundayHours shadow the fields, so the values are
        // read through this. The distance field has no local twin and is read directly.
        TextView dist = v.findViewById(R.id.textViewDistance);
        TextView name = v.findViewById(R.id.textViewName);
        TextView street = v.findViewById(R.id.textViewStreet);
        TextView hours = v.findViewById(R.id.textViewHours);
        TextView sundayHours = v.findViewById(R.id.textViewSundayHours);
        ImageButton buttonNav = v.findViewById(R.id.buttonNav);
        dist.setText(distance);
        name.setText(this.name);
        street.setText(this.street);
        hours.setText(this.hours);
        sundayHours.setText(this.sundayHours);
        buttonNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss(), so an exception it throws leaves the dialog
                // open.
                listener.onClick(view);
                dismiss();
            }
        });

        AlertDialog createDialog = builder.create();

        createDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return createDialog;
    }
}
