/*
 * Static helpers that show dialogs on an Activity. They use MaterialDialog builders, with two
 * AlertDialog helpers. Most public methods are thin wrappers over showCustomDialog that fix the
 * icon and the accept label. Another group reads the logged-in user's dialogs map, a reason key
 * mapped to a message. showAlerts turns each entry into a modal dialog via
 * showConfirmExpiredDialog. showEmbeddedDialog hands a copy of the map, plus stored notification
 * actions, to EmbeddedBanners for inline display. Every method that shows a dialog directly casts
 * the context to Activity and does nothing once that Activity is finishing.
 */
package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.NotificationAction;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.views.EmbeddedBanners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class DialogUtils {

    /**
     * Non-cancelable, so the only way out is the accept button, whose callback finishes the
     * activity.
     */
    public static void showErrorDialogWithActivityToFinish(final Activity activity, String title, String message) {
        showCustomDialog(activity, title, message, R.drawable.ic_action_error_outline, false,
                ResourceUtils.getString(R.string.TR_ACEPTAR), (dialog, which) -> activity.finish(), null, null);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        showCustomDialog(context, title, message, R.drawable.ic_action_error_outline, true,
                ResourceUtils.getString(R.string.TR_ACEPTAR), null, null, null);
    }

    public static void showCustomDialog(final Context context, String title, String message, int drawableResource, boolean cancelable,
                                        String positiveButtonLabel, final MaterialDialog.SingleButtonCallback onPositiveClicked, String negativeButtonLabel, final MaterialDialog.SingleButtonCallback onNegativeClicked) {
        // The context must be an Activity, since the cast throws otherwise. The finishing check
        // avoids showing a dialog on a window that is going away.
        if (!((Activity) context).isFinishing()) {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (!StringUtils.isEmpty(title)) {
                builder.title(title);
            }
            builder.content(message);
            // A resource id of 0 means no icon; showLacksBasicInfoDialog relies on this.
            if (drawableResource > 0) {
                builder.iconRes(drawableResource);
            }
            // The positive label is always applied, while its callback is optional.
            builder.positiveText(positiveButtonLabel);
            if (onPositiveClicked != null) {
                builder.onPositive(onPositiveClicked);
            }
            // The negative button appears only with a non-empty label; its callback may still be
            // null, so the button then just closes the dialog.
            if (!StringUtils.isEmpty(negativeButtonLabel)) {
                builder.negativeText(negativeButtonLabel);
                builder.onNegative(onNegativeClicked);
            }
            builder.cancelable(cancelable);
            builder.show();
        }
    }

    public static void showSuccessDialog(Context context, String title, String message, boolean cancelable, MaterialDialog.SingleButtonCallback onPositiveClicked) {
        showCustomDialog(context, title, message, R.drawable.ic_ok_green, cancelable,
                ResourceUtils.getString(R.string.TR_ACEPTAR), onPositiveClicked, null, null);
    }

    public static void showErrorDialog(Context context, String title, String message, boolean cancelable, MaterialDialog.SingleButtonCallback onPositiveClicked) {
        showCustomDialog(context, title, message, R.drawable.ic_action_error_outline, cancelable,
                ResourceUtils.getString(R.string.TR_ACEPTAR), onPositiveClicked, null, null);
    }

    public static void showErrorDialogWithPositiveButton(final Context context, final String title, final String message, final DialogInterface.OnClickListener onPositiveClick) {
        // Unlike showCustomDialog, this uses AlertDialog with the app theme and no icon, and is
        // always non-cancelable.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR), onPositiveClick);
            // A failure while showing is printed and swallowed, so callers never see it.
            try {
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passing 0 as the icon id gives a dialog with no icon. Accept opens profile editing, and
     * cancel just closes the dialog.
     */
    public static void showLacksBasicInfoDialog(final Context context) {
        showCustomDialog(context, ResourceUtils.getString(R.string.TR_HOLA), ResourceUtils.getString(R.string.TR_NOS_GUSTARIA_SABER_MAS), 0,
                true, ResourceUtils.getString(R.string.TR_ACEPTAR), (dialog, which) -> LaunchUtils.launchEditProfileActivity(context, false, true),
                ResourceUtils.getString(R.string.TR_CANCELAR), null);
    }

    /**
     * Shows one dialog per map entry, the key selecting the dialog type. With several entries they
     * open one after another, stacking on screen.
     */
    public static void showAlerts(Context context, boolean keepOpen) {
        User user = LoginUtils.getInstance().getCurrentUser();
        if (user != null) {
            HashMap<String, String> alerts = user.getDialogs();
            if (alerts != null) {
                for (Map.Entry<String, String> current : alerts.entrySet()) {
                    String message = current.getValue();
                    showConfirmExpiredDialog(context, current.getKey(), message, keepOpen);
                }
            }
        }
    }

    public static void showEmbeddedDialog(Context context, ViewGroup container, Toolbar toolbar, AppBarLayout toolbarLayout) {
        User user = LoginUtils.getInstance().getCurrentUser();
        if (user != null) {
            // The map is copied, and a null map becomes empty, so EmbeddedBanners always gets a
            // non-null map of its own.
            HashMap<String, String> dialogs = user.getDialogs() != null ? new HashMap<>(user.getDialogs()) : new HashMap<>();
            EmbeddedBanners.showPendingDialogs(context, dialogs, container, toolbar, toolbarLayout);
        }

        // Action banners appear only when the stored list exists and has at least one entry.
        if (AppPreferences.getInstance().getNotificationActions() != null) {
            ArrayList<NotificationAction> notificationActions = AppPreferences.getInstance().getNotificationActions();
            if (!notificationActions.isEmpty()) {
                EmbeddedBanners.showPendingActions(context, notificationActions, container, toolbar, toolbarLayout);
            }
        }


    }

    private static void showConfirmExpiredDialog(final Context context, final String reason, String message, boolean keepOpen) {
        if (!((Activity) context).isFinishing()) {
            // A String switch needs a non-null reason, because a null key would throw here.
            switch (reason) {
                case "user.plan.expired":
                    // The user id comes from the current user without a null check. Through
                    // showAlerts that user has already been checked non-null.
                    if (AppPreferences.getInstance().isPendingPlanActivation(LoginUtils.getInstance().getCurrentUser().getId())) {
                        new MaterialDialog.Builder(context).title(ResourceUtils.getString(R.string.TR_ATENCION))
                                .content(ResourceUtils.getString(R.string.TR_SU_NUEVA_MEMBRESIA_ESTA_SIENDO_ACTIVADA))
                                .positiveText(ResourceUtils.getString(R.string.TR_ENTENDIDO)).show();
                    } else {
                        // The dismiss listener runs on any dismissal, including after the extend
                        // button launches the upgrade screen. So unless keepOpen is set, the
                        // activity finishes either way.
                        new MaterialDialog.Builder(context).title(ResourceUtils.getString(R.string.TR_CUENTA_EXPIRADA_TITLE))
                                .content(message).positiveText(ResourceUtils.getString(R.string.TR_EXTENDER_MEMBRESIA))
                                .onPositive((dialog, which) -> LaunchUtils.launchUpgradeProfile(context, null))
                                .dismissListener(dialog -> {
                                    if (!keepOpen) {
                                        ((Activity) context).finish();
                                    }
                                }).show();
                    }
                    break;
                case "user.mobile.confirm":
                    new MaterialDialog.Builder(context).title(ResourceUtils.getString(R.string.TR_CONFIRMAR_TELEFONO))
                            .content(message).positiveText(ResourceUtils.getString(R.string.TR_ENTENDIDO)).show();
                    break;
                case "user.email.confirm":
                    new MaterialDialog.Builder(context).title(ResourceUtils.getString(R.string.TR_CONFIRMAR_EMAIL))
                            .content(message).positiveText(ResourceUtils.getString(R.string.TR_ENTENDIDO)).show();
                    break;
                // Any unrecognised reason falls back to a generic warning with a phone icon,
                // showing the raw message.
                default:
                    new MaterialDialog.Builder(context).title(ResourceUtils.getString(R.string.TR_ATENCION)).iconRes(R.drawable.ic_phone_call_warning).content(
                            message).positiveText(ResourceUtils.getString(R.string.TR_ENTENDIDO)).show();
                    break;
            }
        }
    }

    /**
     * messageID is a string resource id. The empty positive listener only lets the button close
     * the dialog.
     */
    public static void showConfirmNoAction(Context context, int messageID) {
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setMessage(ResourceUtils.getString(messageID));
            builder.setCancelable(true);
            builder.setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR), (dialog, id) -> {
            });
            builder.show();
        }
    }
}
