/*
 * Shows a full-screen dialog with a message and one button whose text and click handler are
 * supplied by the caller. newInstance puts the message and the button label into the arguments
 * bundle, and onCreate reads them back into fields. onCreateView then binds those fields to the
 * inflated layout, together with the listener stored by setOnClickListener.
 */
package com.renvarix.encuentra24.custom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renvarix.encuentra24.R;

/**
 * Dialogo que ocupa toda la pantalla, que pide al usuario que verifique su conexión a internet
 */
public class NetworkConnectionDialog extends DialogFragment {

    private String message;
    private String labelButton;
    /**
     * Unlike the message and label, the listener is held only in this field, not in the arguments,
     * so it must be set on the instance before its view is created. The button gets whatever the
     * field holds when onCreateView runs, which may be null.
     */
    private View.OnClickListener onClickListener;

    public static NetworkConnectionDialog newInstance(String message, String labelButton){
        NetworkConnectionDialog instance = new NetworkConnectionDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("LABEL_BUTTON", labelButton);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.style.Theme is a non-floating full-screen theme, which is what makes the
        // dialog cover the screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);

        Bundle arguments = getArguments();
        // Both fields are filled only when the MESSAGE key exists; otherwise they stay null and
        // the text view and button receive null text.
        if(arguments != null && arguments.containsKey("MESSAGE")){
            message = arguments.getString("MESSAGE");
            labelButton = arguments.getString("LABEL_BUTTON");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.dialog_network_connection, container, false);

        TextView tvMessage = v.findViewById(R.id.tv_dialog_network_connection_message);
        tvMessage.setText(message);

        Button btnReconnection = v.findViewById(R.id.btn_dialog_network_connection_reconnection);
        btnReconnection.setText(labelButton);
        btnReconnection.setOnClickListener(onClickListener);


        getDialog().setCancelable(true);

        // make the background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // hide the title bar for the dialog fragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Método para asignar un listener al botón de reconexión
     * @param onClickListener listener
     */
    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }
}
