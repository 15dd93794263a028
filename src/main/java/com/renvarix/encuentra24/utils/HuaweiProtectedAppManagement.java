/*
 * Shows up to two hint dialogs on devices from one manufacturer: one leads to the vendor's
 * protected-apps screen and the other explains the notification settings. Each dialog is gated by
 * its own preference flag, and its "don't show again" checkbox sets that flag only when the
 * positive button is pressed. The built dialogs are kept in fields so that dismissDialogs can
 * close them, for example before the host context goes away.
 */
package com.renvarix.encuentra24.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;

import java.util.List;

public class HuaweiProtectedAppManagement {
    private MaterialDialog dialogProtected;
    private MaterialDialog dialogNotifications;

    public void ifHuaweiAlert(final Context context) {
        // The manufacturer comparison is exact and case-sensitive; every other device gets no
        // dialog.
        if (android.os.Build.MANUFACTURER.equals("HUAWEI")) {

            //Protected apps
            if(!AppPreferences.getInstance().isHuaweiProtectedAppsAlertDisabled()) {
                final Intent intent = new Intent();
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");

                // If the vendor activity cannot be resolved, the flag is switched off permanently,
                // so later calls skip this lookup.
                if (isCallable(context, intent)) {
                    dialogProtected =  new MaterialDialog.Builder(context)
                            .title(ResourceUtils.getString(R.string.TR_HUAWEI_PROTECTED_APPS_TITLE))
                            .content(String.format(ResourceUtils.getString(R.string
                                            .TR_HUAWEI_PROTECTED_APPS_MESSAGE),
                                    context.getString(R.string.app_name)))
                            .positiveText(ResourceUtils.getString(R.string.TR_PROTECTED_APP))
                            .onPositive((materialDialog, dialogAction) -> {
                                // The settings screen opens on every positive tap; the checkbox
                                // only decides whether the alert comes back next time.
                                context.startActivity(intent);
                                if(materialDialog.isPromptCheckBoxChecked())
                                    AppPreferences.getInstance().disableHuaweiProtectedAppsAlert();
                            })
                            .checkBoxPrompt(ResourceUtils.getString(R.string.TR_NO_VOLVER_A_MOSTRAR), false,
                                    null)
                            .show();
                } else {
                    AppPreferences.getInstance().disableHuaweiProtectedAppsAlert();
                }
            }

            //Notifications
            if(!AppPreferences.getInstance().isHuaweiNotificationsAlertDisabled()) {
                // Both dialogs can appear in the same call when both flags are still enabled.
                String finalMessage = String.format(ResourceUtils.getString(R.string
                                .TR_HUAWEI_NOTIFICATIONS_MESSAGE),
                        context.getString(R.string.app_name));
                Spannable spannable = new SpannableString(finalMessage);
                // Bolds the text from the start of one literal phrase up to the start of the next,
                // with the phrases chosen by language; the localized message must contain both
                // phrases, in that order, for the span range to be valid.
                if (AppPreferences.getInstance().getLanguage().equals("es")) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), finalMessage.indexOf
                            ("Ajustes"), finalMessage.indexOf("y active"), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), finalMessage.indexOf("Settings"),
                            finalMessage.indexOf("and enable"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                dialogNotifications = new MaterialDialog.Builder(context)
                        .title(ResourceUtils.getString(R.string.TR_HUAWEI_NOTIFICATIONS_TITLE))
                        .content(spannable)
                        .positiveText(ResourceUtils.getString(R.string.TR_ACEPTAR))
                        .onPositive((materialDialog, dialogAction) -> {
                            if(materialDialog.isPromptCheckBoxChecked())
                                AppPreferences.getInstance().disableHuaweiNotificationsAlert();
                        })
                        .checkBoxPrompt(ResourceUtils.getString(R.string.TR_NO_VOLVER_A_MOSTRAR), false, null)
                        .show();
            }
        }
    }

    /**
     * True when at least one activity matches the intent with the default category, so
     * startActivity has a target to launch.
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Either field is null if its dialog was never built, and the null checks skip that case.
     */
    public void dismissDialogs(){
        if (dialogProtected != null)
            dialogProtected.dismiss();

        if (dialogNotifications != null)
            dialogNotifications.dismiss();
    }
}
