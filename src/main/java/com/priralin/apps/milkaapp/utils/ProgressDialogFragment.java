/*
 * Full-screen, non-cancelable loading overlay that shows a title and message over a translucent
 * black backdrop. newInstance stores both texts in the arguments bundle, onCreate copies them into
 * fields, and onCreateDialog builds the window and fills the progress_view layout with them.
 * Create it through newInstance, because onCreate expects the arguments bundle to be present.
 */
package com.priralin.apps.milkaapp.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private String title;
    private String message;

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle(2);
        arguments.putString(EXTRA_TITLE, title);
        arguments.putString(EXTRA_MESSAGE, message);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes with its fields intact, and
        // setCancelable(false) keeps back presses from dismissing it.
        setRetainInstance(true);
        // The two-argument getString returns the fallback when the key is absent or maps to null,
        // so a null title or message shows as blank text.
        title = getArguments().getString(EXTRA_TITLE, "");
        message = getArguments().getString(EXTRA_MESSAGE, "");
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        // Status bar colouring needs API 21; if any window call throws, the exception is swallowed
        // and the dialog still shows with the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = dialog.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
            } catch (Exception ex) {

            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.progress_view,null);
        TextView titleTextView = view.findViewById(R.id.loaderTitleTextView);
        titleTextView.setText(title);
        TextView messageTextView = view.findViewById(R.id.loaderMessageTextView);
        messageTextView.setText(message);
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 makes the black backdrop about 51% opaque, so the screen behind stays
        // faintly visible.
        colorDrawable.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.getWindow().setContentView(view);
        // Together with setCancelable(false), touches outside the content cannot close the overlay
        // either.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
