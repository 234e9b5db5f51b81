/*
 * Shows a dialog with a header, a body text and two buttons whose labels and click actions come
 * from the caller. The constructor stores them, and onCreate closes an instance that has no red
 * listener. onCreateDialog inflates custom_dialog_two_btns, fills the texts and wraps each caller
 * listener so that it runs first and the dialog is dismissed afterwards.
 */
package pl.pririvik.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import pl.pririvik.R;
import pl.mm.Button_FuturaBold;
import pl.mm.TextView_FuturaBold;

/**
 * Two-button dialog. Texts and listeners come only through the constructor and are kept in fields,
 * so a dialog that the system recreates without them closes at once.
 */
public class CustomDialogTwoBtns extends DialogFragment {

    /**
     * These hold the header, the body and the labels of the red and white buttons. A null value
     * shows as empty text.
     */
    private String title;
    private String content;
    private String red;
    private String white;

    /**
     * Both are called directly on click, so each must be non-null for an instance built through
     * the six-argument constructor.
     */
    private View.OnClickListener redListr;
    private View.OnClickListener whiteListr;

    /**
     * These are looked up in onCreateDialog and stay null until it runs.
     */
    TextView_FuturaBold dialogHeaderText;
    TextView_FuturaBold dialogContentText;
    Button_FuturaBold dialogRedBtn;
    Button_FuturaBold dialogWhiteBtn;

    /**
     * Used by the system when it recreates the dialog after rotation or a process restore.
     */
    public CustomDialogTwoBtns() {

    }

    public CustomDialogTwoBtns(String title, String content, String red, String white, View.OnClickListener redListr, View.OnClickListener whiteListr){
        this.title = title;
        this.content = content;
        this.red = red;
        this.white = white;
        this.redListr = redListr;
        this.whiteListr = whiteListr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the caller's texts and listeners are gone, so it closes.
        if (redListr == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog_two_btns, null);

        // On API level 21 and below, this gives the root a solid color and clears the margins of
        // the view with id linear, whose parent must be a RelativeLayout for the cast. It then
        // sets that same params object on the root.
        if(Build.VERSION.SDK_INT <= 21){
            view.setBackgroundColor(Color.parseColor("#181b1d"));
            RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams)view.findViewById(R.id.linear).getLayoutParams();
            linearLayoutParams.setMargins(0,0,0,0);
            view.setLayoutParams(linearLayoutParams);
        }

        dialogHeaderText = view.findViewById(R.id.dialogHeaderText);
        dialogContentText = view.findViewById(R.id.dialogContentText);
        dialogRedBtn = view.findViewById(R.id.dialogRedBtn);
        dialogWhiteBtn = view.findViewById(R.id.dialogWhiteBtn);

        dialogHeaderText.setText(title);
        dialogContentText.setText(content);
        dialogWhiteBtn.setText(white);
        dialogRedBtn.setText(red);

        // The caller's action runs before dismiss(), so it still sees the dialog open. If that
        // action throws, the dismiss is skipped.
        dialogRedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redListr.onClick(view);
                dismiss();
            }
        });

        dialogWhiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                whiteListr.onClick(view);
                dismiss();
            }
        });

        AlertDialog createDialog = builder.create();
        // The view is attached to the built dialog instead of the builder, which still happens
        // before the dialog is shown.
        createDialog.setView(view);

        // The transparent window leaves only the layout's own drawing visible.
        createDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return createDialog;
    }
}
