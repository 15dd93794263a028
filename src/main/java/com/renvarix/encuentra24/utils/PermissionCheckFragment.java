/*
 * Fragment version of the permission flow. A host fragment sets the permission kind, texts and
 * icon with setPermissionCheck, then calls checkPermission. That call runs permissionGranted,
 * opens the dialer, asks the system, or first shows an explanation dialog. Requests and the
 * settings round trip go through the fragment's own methods, so their results arrive at this
 * fragment and re-enter checkPermission. A denial after the explanation is stored in
 * AppPreferences, and later plain denials then offer a dialog that opens the app's settings page.
 * The fragment must be attached, since getActivity supplies the context for checks, dialogs and
 * the package name.
 */
package com.renvarix.encuentra24.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.detail.PhoneCallListener;

public abstract class PermissionCheckFragment extends Fragment {

    private int permissionRationaleStringR;
    private int permissionStringR;
    private int permissionIconR;
    /**
     * Kind selector: 1 and 2 are location, 3 is storage write, 4 is phone call. It doubles as the
     * request code; any other value makes checkPermission a no-op.
     */
    private int permissionType;
    /**
     * Set when the explanation dialog is shown. It picks that dialog's text and accept button, and
     * on the following denial triggers the AppPreferences record.
     */
    private boolean rationale;
    private String phoneNumber;
    private PhoneCallListener iCallPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call before checkPermission. The resource ids are only resolved when the dialog is built.
     */
    public void setPermissionCheck(int permissionRationaleStringR, int permissionStringR, int permissionIconR, int permissionType){

        this.permissionRationaleStringR = permissionRationaleStringR;
        this.permissionStringR = permissionStringR;
        this.permissionIconR = permissionIconR;
        this.permissionType = permissionType;

    }

    public void checkPermission() {

        switch (permissionType) {
            case 1:
            case 2:
                // Three outcomes per kind: missing and needs explaining leads to the dialog first;
                // missing otherwise leads to the system prompt; already granted runs the action
                // now.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        rationale = true;
                        showPermissionRequired();
                    }else{
                        // The fragment's own requestPermissions, so the answer is delivered to
                        // this fragment's onRequestPermissionsResult, not only to the activity.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                    }
                } else {
                    permissionGranted();
                }
                break;
            case 3:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        rationale = true;
                        showPermissionRequired();
                    }else{
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                    }
                } else {
                    permissionGranted();
                }
                break;
            case 4:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        rationale = true;
                        showPermissionRequired();
                    }else{
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, permissionType);
                    }
                } else {
                    // The phone kind skips permissionGranted and opens the dialer with the number
                    // from launchPhoneCall.
                    makePhoneCall();
                }
                break;
        }

    }

    /**
     * Runs once location or storage access is present, either immediately or after a grant or a
     * return from settings.
     */
    protected abstract void permissionGranted();

    /**
     * Rationale selects the explanation text with an accept button that requests again. Otherwise
     * the plain text appears with a settings button. The not-now button has no callback and leaves
     * the state unchanged.
     */
    private void showPermissionRequired() {
        DialogUtils.showCustomDialog(getActivity(),
                ResourceUtils.getString(R.string.TR_PERMISSION_REQUIRED),
                ResourceUtils.getString(rationale ? permissionRationaleStringR : permissionStringR),
                permissionIconR,
                false,
                ResourceUtils.getString(rationale ? R.string.TR_ACEPTAR : R.string.TR_AJUSTES), permissionOktListener,
                ResourceUtils.getString(R.string.TR_AHORA_NO), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array is treated as a denial. A grant re-runs the check, which now takes
        // the granted branch.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermission();
        } else{

            // A denial right after the explanation clears the flag and sets the matching
            // AppPreferences record. Kind 1 does nothing more. For kinds 2 to 4, a later denial
            // without the explanation, once the record exists, shows the dialog with the settings
            // button.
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
     * In the rationale form it repeats the system request for the current kind; in the settings
     * form it opens the app details page.
     */
    private final MaterialDialog.SingleButtonCallback permissionOktListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            if(rationale){
                switch (permissionType) {
                    case 1:
                    case 2:
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionType);
                        break;
                    case 3:
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                        break;
                    case 4:
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, permissionType);
                        break;
                }
            } else {
                startSettings();
            }
        }
    };

    /**
     * Request code 0 is matched in onActivityResult. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
     * settings screen off the back stack and out of recents.
     */
    private void startSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 0);
    }

    /**
     * Returning from settings re-runs the check whatever the result code, so a permission enabled
     * there runs the action. Other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            checkPermission();
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ignores empty numbers and opens the dialer directly, storing number and listener for the
     * phone kind's granted branch.
     */
    public void launchPhoneCall(String phoneNumber, PhoneCallListener iCallPhone) {
        if(!StringUtils.isEmpty(phoneNumber)) {
            this.phoneNumber = phoneNumber;
            this.iCallPhone = iCallPhone;
            makePhoneCall();
        }
    }

    /**
     * The listener hears about the call before the dialer opens. ACTION_DIAL fills in the trimmed
     * number without placing the call.
     */
    private void makePhoneCall() {

        if(this.iCallPhone != null) {
            this.iCallPhone.callPhone();
        }

        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
        phoneCallIntent.setData(Uri.parse("tel:" + this.phoneNumber.trim()));
        startActivity(phoneCallIntent);

    }

}
