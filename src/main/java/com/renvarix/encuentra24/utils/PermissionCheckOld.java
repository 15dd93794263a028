/*
 * Activity base class built on BaseActionBarActivity that asks for one runtime permission and then
 * runs permissionGranted or opens the dialer. setPermissionCheck chooses the kind, texts and icon
 * and must come first. checkPermission then acts at once, shows the system prompt, or first shows
 * an explanation dialog whose accept button asks the system. A denial after that explanation is
 * stored in AppPreferences, and a later plain denial then offers a dialog that opens the app's
 * settings page. A grant and the return from settings both call checkPermission again, which is
 * how the action runs after the user agrees.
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
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.BaseActionBarActivity;
import com.renvarix.encuentra24.ads.detail.PhoneCallListener;

public abstract class PermissionCheckOld extends BaseActionBarActivity {

    private int permissionRationaleStringR;
    private int permissionStringR;
    private int permissionIconR;
    /**
     * Permission kind and request code at once: 1 and 2 are location, 3 is storage write, 4 is
     * phone call. Other values make checkPermission do nothing.
     */
    private int permissionType;
    /**
     * Marks that the explanation dialog was shown. It chooses that dialog's text and button, and
     * tells the next denial to write the AppPreferences record.
     */
    private boolean rationale;
    private String phoneNumber;
    private PhoneCallListener iCallPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called before checkPermission. The resource ids are resolved only when the dialog is
     * shown.
     */
    public void setPermissionCheck(int permissionRationaleStringR, int permissionStringR, int permissionIconR, int permissionType){

        this.permissionRationaleStringR = permissionRationaleStringR;
        this.permissionStringR = permissionStringR;
        this.permissionIconR = permissionIconR;
        this.permissionType = permissionType;

    }

    /**
     * Starts the flow set by setPermissionCheck; it runs again after a grant and on the return
     * from settings.
     */
    public void checkPermission() {

        switch (permissionType) {
            case 1:
            case 2:
                // Per kind: missing and needing an explanation shows the dialog; missing otherwise
                // shows the system prompt; granted runs the action.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        rationale = true;
                        showPermissionRequired();
                    }else{
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                    }
                } else {
                    // Runs directly when access is already present, including on the re-check
                    // after a grant or after settings.
                    permissionGranted();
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
                    permissionGranted();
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
                    // The phone kind opens the dialer instead of calling permissionGranted.
                    makePhoneCall();
                }
                break;
        }

    }

    /**
     * Subclass hook for location and storage kinds, called only once the permission is granted.
     */
    protected abstract void permissionGranted();

    /**
     * With rationale set, the dialog shows the explanation and an accept button that requests
     * again. Without it, the dialog shows the plain text and a settings button. The not-now button
     * has a null callback, so dismissing changes nothing.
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

        // A missing result, meaning an empty array, counts as a denial. On a grant the re-check
        // reaches the granted branch and runs the action.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermission();
        } else{

            // The request code is permissionType. A denial just after the explanation clears the
            // flag and records it. Kind 1 ends there. Kinds 2 to 4 show the settings dialog on a
            // later unexplained denial once the record is set. Example: kind 4 is explained and
            // denied, so the phone-call record is stored; a later denial without the explanation
            // opens the settings dialog.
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
     * Accept in the rationale form re-issues the system request for the current kind with
     * permissionType as the code; in the other form it opens settings.
     */
    private final MaterialDialog.SingleButtonCallback permissionOktListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            if(rationale){
                switch (permissionType) {
                    case 1:
                    case 2:
                        ActivityCompat.requestPermissions(PermissionCheckOld.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                        break;
                    case 3:
                        ActivityCompat.requestPermissions(PermissionCheckOld.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                        break;
                    case 4:
                        ActivityCompat.requestPermissions(PermissionCheckOld.this, new String[]{Manifest.permission.CALL_PHONE}, permissionType);
                        break;
                }
            } else {
                startSettings();
            }
        }
    };

    /**
     * Opens this app's details page. Request code 0 ties the return to onActivityResult.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the page off the back stack and out of recents.
     */
    private void startSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 0);
    }

    /**
     * Any return from settings re-runs the check, so access granted there leads straight to the
     * action. Other request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            checkPermission();
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The listener, if set, is told before the dialer opens.
     */
    private void makePhoneCall() {

        if(this.iCallPhone != null) {
            this.iCallPhone.callPhone();
        }

        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
        // A null number gives a bare tel: URI instead of failing on trim. ACTION_DIAL only
        // prefills the dialer and does not place the call.
        phoneCallIntent.setData(Uri.parse("tel:" + (this.phoneNumber != null ? this.phoneNumber.trim() : "")));
        startActivity(phoneCallIntent);

    }

}
