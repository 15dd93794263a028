/*
 * Shows a simple message dialog with a title, a body and an accept button that closes it.
 * newInstance puts the texts into the fragment arguments, onCreate copies them into fields, and
 * onCreateView binds them to the inflated layout.
 */
package com.renvarix.encuentra24.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

public class NotificationMsgDialogFragment extends DialogFragment {

    private String title;
    private String body;

    /**
     * Use this rather than the constructor: the texts are stored as arguments so the system can
     * recreate the fragment with them, and onCreate reads them only from there.
     */
    public static NotificationMsgDialogFragment newInstance(String title, String body) {
        NotificationMsgDialogFragment fragment = new NotificationMsgDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("body", body);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("title");
        body = getArguments().getString("body");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_notification_msg, null);
        ((TextView) v.findViewById(R.id.dialog_notification_title)).setText(title);

        TextView bodyTextView = v.findViewById(R.id.dialog_notification_body);
        bodyTextView.setText(body);

        TextView okTextView = v.findViewById(R.id.dialog_notification_ok);
        okTextView.setText(ResourceUtils.getString(R.string.TR_ACEPTAR));

        okTextView.setOnClickListener(view -> {
            dismiss();
        });

        // Drops the dialog window's own title bar, since the layout draws its own title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

}
