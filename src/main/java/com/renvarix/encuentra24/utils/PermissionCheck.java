/*
 * Base activity that asks for one runtime permission and then either runs the subclass's
 * permissionGranted or opens the dialer. setPermissionCheck must be called first to pick the
 * permission kind and the dialog texts and icon. checkPermission then proceeds at once, asks the
 * system, or shows an explanation dialog whose button asks the system. A denial after the
 * explanation is recorded in AppPreferences, so a later plain denial offers a dialog that leads to
 * the app's settings page. Both a grant and the return from settings re-enter checkPermission, and
 * the rationale flag and stored id carry state across these callbacks.
 */
package com.renvarix.encuentra24.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.detail.PhoneCallListener;

public abstract class PermissionCheck extends DeepLinkActivity {

    private int permissionRationaleStringR;
    private int permissionStringR;
    private int permissionIconR;
    /**
     * Picks the permission: 1 and 2 are location, 3 is storage write, 4 is phone call. It is also
     * passed as the request code, which lets onRequestPermissionsResult tell the kinds apart. Any
     * other value makes checkPermission do nothing.
     */
    private int permissionType;
    /**
     * True while the explanation dialog is in play. It selects the rationale text and the accept
     * button, and on the next denial marks that the user has already been told once.
     */
    private boolean rationale;
    private String phoneNumber;
    private PhoneCallListener iCallPhone;
    /**
     * Caller's id, kept so checkPermission can be re-run after a grant or on return from settings.
     */
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before checkPermission. The three resource ids are resolved only when
     * showPermissionRequired builds the dialog.
     */
    public void setPermissionCheck(int permissionRationaleStringR, int permissionStringR, int permissionIconR, int permissionType){

        this.permissionRationaleStringR = permissionRationaleStringR;
        this.permissionStringR = permissionStringR;
        this.permissionIconR = permissionIconR;
        this.permissionType = permissionType;

    }

    public void checkPermission(String id) {

        this.id = id;

        switch (permissionType) {
            case 1:
            case 2:
                // Each kind has three outcomes. If the permission is missing and the system says
                // to explain, the dialog goes first. If it is missing otherwise, the system prompt
                // is shown directly. If it is already granted, the action runs now.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        rationale = true;
                        showPermissionRequired();
                    }else{
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                    }
                } else {
                    permissionGranted(id);
                    // Reset after use, so a later re-check from a grant or from onActivityResult
                    // passes the empty id unless checkPermission is called again with a new one.
                    this.id = "";
                }
                break;
            case 3:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        rationale = true;
                        showPermissionRequired();
                    } else{
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                    }
                } else {
                    permissionGranted(id);
                    this.id = "";
                }
                break;
            case 4:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        rationale = true;
                        showPermissionRequired();
                    } else{
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, permissionType);
                    }
                } else {
                    // The phone kind has no permissionGranted call and leaves id untouched. It
                    // goes straight to the dialer with the number stored by launchPhoneCall.
                    makePhoneCall();
                }
                break;
        }

    }

    public void checkPermission() {
        checkPermission("");
    }

    /**
     * Receives the id given to checkPermission once location or storage access is granted, whether
     * at once or after the prompt or the settings round trip.
     */
    protected abstract void permissionGranted(String id);

    /**
     * The title is fixed. With rationale set, the dialog shows the rationale text and an accept
     * button that requests again. Otherwise it shows the plain text and a settings button that
     * opens the app details page. The not-now button has a null callback and changes no state.
     */
    private void showPermissionRequired() {
        DialogUtils.showCustomDialog(this,
                ResourceUtils.getString(R.string.TR_PERMISSION_REQUIRED),
                ResourceUtils.getString(rationale ? permissionRationaleStringR : permissionStringR),
                permissionIconR,
                false,
                ResourceUtils.getString(rationale ? R.string.TR_ACEPTAR : R.string.TR_AJUSTES), permissionOktListener,
                ResourceUtils.getString(R.string.TR_AHORA_NO), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults falls to the denial branch. On a grant the check runs again, now
        // reaches its granted branch, and runs the action.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermission(id);
        } else{

            // Request code equals permissionType. A denial right after the explanation clears the
            // flag and records it in AppPreferences. Kind 1 stops there. For kinds 2 to 4, a later
            // denial that comes without the explanation finds the record and opens the dialog with
            // the settings button. Example: kind 3 is explained and denied, so the storage record
            // is set; the next unexplained denial shows the settings dialog.
            switch (requestCode) {
                case 1:
                    if (rationale) {
                        rationale = false;
                        AppPreferences.getInstance().setPermissionLocation(true);
                    }
                    break;
                case 2:
                    if (rationale) {
                        rationale = false;
                        AppPreferences.getInstance().setPermissionLocation(true);
                    } else if (AppPreferences.getInstance().isPermissionLocation()) {
                        showPermissionRequired();
                    }
                    break;
                case 3:
                    if (rationale) {
                        rationale = false;
                        AppPreferences.getInstance().setPermissionStorage(true);
                    } else if (AppPreferences.getInstance().isPermissionStorage()) {
                        showPermissionRequired();
                    }
                    break;
                case 4:
                    if (rationale) {
                        rationale = false;
                        AppPreferences.getInstance().setPermissionPhoneCall(true);
                    } else if (AppPreferences.getInstance().isPermissionPhoneCall()) {
                        showPermissionRequired();
                    }
                    break;
            }
        }

    }

    /**
     * Positive-button handler shared by both dialog forms. In the rationale form it issues the
     * same system request as checkPermission, with permissionType as the request code; otherwise
     * it sends the user to settings.
     */
    private final MaterialDialog.SingleButtonCallback permissionOktListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            if(rationale){
                switch (permissionType) {
                    case 1:
                    case 2:
                        ActivityCompat.requestPermissions(PermissionCheck.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                        break;
                    case 3:
                        ActivityCompat.requestPermissions(PermissionCheck.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                        break;
                    case 4:
                        ActivityCompat.requestPermissions(PermissionCheck.this, new String[]{Manifest.permission.CALL_PHONE}, permissionType);
                        break;
                }
            } else {
                startSettings();
            }
        }
    };

    /**
     * Opens this app's details screen in system settings. Request code 0 is what onActivityResult
     * watches for. NO_HISTORY keeps that screen off the back stack once the user leaves it, and
     * EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     */
    private void startSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 0);
    }

    /**
     * Coming back from settings, with any result code, re-runs the check with the stored id, so a
     * permission switched on there runs the granted action. Other request codes go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            checkPermission(this.id);
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty numbers are ignored. The dialer opens at once without going through checkPermission.
     * The number and listener are stored so the phone kind's granted branch can reuse them.
     */
    public void launchPhoneCall(String phoneNumber, PhoneCallListener iCallPhone) {
        if(!StringUtils.isEmpty(phoneNumber)) {
            this.phoneNumber = phoneNumber;
            this.iCallPhone = iCallPhone;
            makePhoneCall();
        }
    }

    /**
     * Notifies the listener before the dialer starts.
     */
    private void makePhoneCall() {

        if(this.iCallPhone != null) {
            this.iCallPhone.callPhone();
        }

        // ACTION_DIAL only fills the trimmed number into the dialer and does not place the call.
        // Any exception while building or starting the intent, such as no activity being able to
        // dial, is printed and swallowed.
        try {
            Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
            phoneCallIntent.setData(Uri.parse("tel:" + this.phoneNumber.trim()));
            startActivity(phoneCallIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
