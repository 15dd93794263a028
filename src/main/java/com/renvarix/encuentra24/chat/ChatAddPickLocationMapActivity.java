/*
 * Shows a map on which the user picks a point, either by tapping it or from the device location
 * once location permission is granted, and returns the chosen point to the caller. The map arrives
 * asynchronously through onMapReady. Until then, a location can already be stored in
 * selectedLatLng and is centered as soon as the map exists. Every selection goes through
 * centerOnPosition and showMarkerAt, which draw a marker and start a background reverse geocode.
 * Its result fills the address panel, slides that panel in, and then reveals the OK button.
 * onOkClick packs the coordinates, a zoom of at least 15 and the address into the result intent.
 */
package com.renvarix.encuentra24.chat;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.ui.ProgressDialogHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.GPS;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LocationUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import java9.util.concurrent.CompletableFuture;

import org.norvevik.g.maps.OnMapReadyCallback;
import org.norvevik.g.maps.SupportMapFragment;
import org.norvevik.g.maps.CameraUpdateFactory;
import org.norvevik.g.maps.ExtensionMap;
import org.norvevik.g.maps.model.BitmapDescriptorFactory;
import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.MarkerOptions;

/**
 * PermissionCheck drives the location flow: its permissionGranted callback starts the
 * device-location fetch.
 */
public class ChatAddPickLocationMapActivity extends PermissionCheck implements ExtensionMap.OnMapClickListener, CallListener, OnMapReadyCallback {

    /**
     * Dismissed in onLocationReceived, where it is also cleared, and in onDestroy while it is
     * still set.
     */
    private ProgressDialogHelper progressDialog;

    private LinearLayout addressContainer;

    private TextView addressText;
    /**
     * Written by showAddress with the geocoded line, or set to empty in startAddressLookup when no
     * geocoder exists. onOkClick reads it.
     */
    private String selectedAddress;
    /**
     * Passed to AnimationUtilsE24.showBottom when the address panel first appears. It moves the
     * my-location button up as the panel slides in and shows the OK button once it has finished.
     */
    private Animation.AnimationListener addressAnimationListener;

    private FloatingActionButton okButton;
    private FloatingActionButton myLocationButton;

    private ExtensionMap map;
    /**
     * Holds the last tapped point or the device fix. It may be set before the map is ready, and
     * onMapReady then centers on it.
     */
    private LatLng selectedLatLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.renvarix.encuentra24.R.layout.activity_add_location_chat);

        setupToolbar();

        setupViews();
    }

    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(com.renvarix.encuentra24.R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(com.renvarix.encuentra24.R.string.TR_ENVIAR_UBICACION));
    }

    private void setupViews() {
        // The map is delivered later to onMapReady; until then map stays null and the
        // map-dependent methods return early.
        SupportMapFragment mapFragment = SupportMapFragment.dynamicCast(getSupportFragmentManager().findFragmentById(R.id.ad_add_select_map));
        mapFragment.getMapAsync(this);

        myLocationButton = (FloatingActionButton) findViewById(com.renvarix.encuentra24.R.id.fab_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyLocationClick(view);
            }
        });
        // Asks for location permission as soon as the screen opens. permissionGranted does not
        // read its code argument, so this request and the button's request with code 2 both lead
        // to the same location fetch.
        super.setPermissionCheck(R.string.TR_PERMISSION_LOCATION_RATIONALE, R.string.TR_PERMISSION_LOCATION, R.drawable.ic_location_permission, 1);
        super.checkPermission();

        okButton = (FloatingActionButton) findViewById(com.renvarix.encuentra24.R.id.fab_location_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkClick(view);
            }
        });

        addressContainer = (LinearLayout) findViewById(com.renvarix.encuentra24.R.id.ll_location_address);
        TextView locationTitle = (TextView) findViewById(com.renvarix.encuentra24.R.id.tv_location);
        locationTitle.setText(ResourceUtils.getString(com.renvarix.encuentra24.R.string.TR_UBICACION));
        addressText = (TextView) findViewById(com.renvarix.encuentra24.R.id.tv_location_address);


        addressAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Slides the my-location button up by 89 dp over 150 ms while the address panel
                // appears below it.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -DimenUtils.dpToPx(ChatAddPickLocationMapActivity.this, 89));
                anim.setDuration(150);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A TranslateAnimation only moves the drawing, not the view. The animation
                        // is cleared and a 105 dp bottom margin is set so the button stays where
                        // the animation left it. The 80 dp map padding then keeps the camera
                        // center and map controls clear of the panel.
                        myLocationButton.clearAnimation();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) myLocationButton.getLayoutParams();
                        params.bottomMargin = DimenUtils.dpToPx(ChatAddPickLocationMapActivity.this, 105);
                        myLocationButton.setLayoutParams(params);
                        map.setPadding(0,0,0,DimenUtils.dpToPx(ChatAddPickLocationMapActivity.this,80));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                myLocationButton.startAnimation(anim);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The OK button appears only after the address panel has finished showing.
                okButton.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private void onMyLocationClick(View v) {
        // Same permission flow as at startup, triggered from the button. If permission is already
        // granted, this leads back to permissionGranted and a fresh location fetch.
        super.setPermissionCheck(R.string.TR_PERMISSION_LOCATION_RATIONALE, R.string.TR_PERMISSION_LOCATION, R.drawable.ic_location_permission, 2);
        super.checkPermission();
    }

    private void onOkClick(View v) {

        // The returned zoom is clamped to at least 15. A camera at zoom 12 sends 15f, and one at
        // 17.5 sends 17.5.
        float zoom = map.getCameraPosition().getZoom();
        Intent result = new Intent();
        result.putExtra("EXTRA_KEY_INTENT_ADD_LOCATION", LatLng.toParcelable(selectedLatLng));
        result.putExtra("EXTRA_KEY_INTENT_ADD_LOCATION_ZOOM", zoom>15?zoom:15f);

        // An empty address, from a failed lookup, no results or no geocoder, is replaced by a
        // fixed label so the caller always receives some text.
        if(selectedAddress.isEmpty()) {
            selectedAddress = "Ubicación";
        }

        result.putExtra("EXTRA_KEY_INTENT_ADD_LOCATION_ADDRESS", selectedAddress);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void permissionGranted(String requestCode) {
        // When location services are off, nothing is requested here.
        if(GenericUtils.checkLocationEnabled(this)) {
            // thenAccept runs onLocationReceived with the fix. The future it returns completes
            // only after that handler has finished, or exceptionally if the fetch failed.
            CompletableFuture<Void> myLocationRequest = LocationUtils.getMyLocation()
                    .thenAccept(this::onLocationReceived);
            requestLocation(myLocationRequest);
        }
    }

    private void requestLocation(CompletableFuture<?> request) {
        showProgressDialog(true);
        // whenComplete fires on both success and failure, so the progress dialog is hidden in
        // either case.
        request.whenComplete(this::onLocationRequestDone);
    }

    private void onLocationRequestDone(Object result, Throwable ex) {
        hideProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog that is still open before the activity's window goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap replaces the selection. showMarkerAt clears the map again and draws the single new
        // marker.
        selectedLatLng = latLng;
        map.clear();
        centerOnPosition(latLng);
    }

    /**
     * With the map ready, it animates to the stored country's default position and zoom. With no
     * stored country, it opens country selection instead. With no map yet, it requests the map
     * again, and onMapReady will call back here.
     */
    private void moveToDefaultPosition() {
        if(map != null) {
            map.clear();
            Long defaultCountryId = AppPreferences.getInstance().getCountryId();

            if (defaultCountryId != null) {
                GPS defaultPosition = Country.getDefaultPosition(defaultCountryId);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultPosition.getLat(), defaultPosition.getLon()), defaultPosition.getZoom()));
            } else {
                LaunchUtils.launchSelectCountryActivity(this);
            }
        } else {
            SupportMapFragment mapFragment = SupportMapFragment.dynamicCast(getSupportFragmentManager().findFragmentById(R.id.ad_add_select_map));
            mapFragment.getMapAsync(this);
        }
    }

    private void centerOnPosition(LatLng latLng) {
        if (map == null) {
            return;
        }
        // Keeps the user's zoom if it is above 15, otherwise uses 15. The zoom is truncated to an
        // int, so 16.7 becomes 16.
        float zoom = map.getCameraPosition().getZoom();

        if(zoom>15) {
            showMarkerAt(latLng, (int) zoom);
        } else {
            showMarkerAt(latLng, 15);
        }
    }

    /**
     * Null map or point is ignored. Otherwise it replaces any marker, animates the camera, and
     * starts the reverse geocode for the same point.
     */
    private void showMarkerAt(LatLng latLng, int zoom) {
        if(map != null && latLng != null) {
            map.clear();
            MarkerOptions marker = new MarkerOptions();
            marker.position(latLng);
            marker.icon(BitmapDescriptorFactory.fromResource(this, R.drawable.ic_marker_featured));
            map.addMarker(marker);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

            // The Location only carries the coordinates to the geocode task; the provider name is
            // a free label.
            Location loc = new Location("newLocation");
            loc.setLatitude(latLng.getLatitude());
            loc.setLongitude(latLng.getLongitude());
            startAddressLookup(loc);
        }
    }

    public void onLocationReceived(Location location) {
        dismissProgressDialog();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The device fix becomes the current selection, exactly as a map tap would.
        this.selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        centerOnPosition(selectedLatLng);
    }

    @Override
    public void onMapReady(ExtensionMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            // Taps on the map now reach onMapClick.
            map.setOnMapClickListener(this);
            map.getUiSettings().setCompassEnabled(false);
            map.setMapType(ExtensionMap.getMapTypeNormal());

            // A location that arrived before the map is shown now.
            if (selectedLatLng != null) {
                centerOnPosition(selectedLatLng);
            } else {
                moveToDefaultPosition();
            }
        }
    }

    private void startAddressLookup(Location location) {
        // Ensure a geocoder is available.
        if (!Geocoder.isPresent()) {
            // Without a geocoder, the address stays empty, showAddress is never reached, and
            // onOkClick falls back to its fixed label.
            selectedAddress = "";
            return;
        }
        // Pass the current location to the background task.
        new ReverseGeocodeTask(this).execute(new Location[]{location});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items of its own.
        return true;
    }

    /**
     * Raw AsyncTask: doInBackground runs lookupAddress off the UI thread, and onPostExecute passes
     * its string to showAddress on the UI thread. As an inner class it writes the activity's
     * fields directly.
     */
    class ReverseGeocodeTask extends AsyncTask {
        final Context context;

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute was given a Location[]. Since that is already an Object[], varargs passes it
            // through unchanged, and this cast succeeds.
            return lookupAddress((Location[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAddress((String)o);
        }

        ReverseGeocodeTask(Context context) {
            this.context = context;
        }

        /**
         * Returns the first address line of the first result. It returns an empty string on an I/O
         * failure, on invalid coordinates, or when no address is found.
         */
        protected String lookupAddress(Location... params) {
            Geocoder geocoder =
                    new Geocoder(context, Locale.getDefault());

            // Get the current location from the input parameter list
            Location loc = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;

            String addressText = "";

            // getFromLocation is asked for at most one result.
            try {

                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);
            } catch (IOException e1) {
                e1.printStackTrace();
                return addressText;
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
                return addressText;
            }

            if (addresses != null && addresses.size() > 0) {
                addressText = addresses.get(0).getAddressLine(0);

            } else {
                addressText = "";
            }
            return addressText;
        }

        /**
         * When the panel is still GONE, this slides it in and triggers the animation listener.
         * Later lookups only update the text and selectedAddress, so the button shift and OK
         * reveal happen once.
         */
        protected void showAddress(String address) {
            addressText.setText(address);
            selectedAddress = address;

            if(addressContainer.getVisibility()==View.GONE) {
                AnimationUtilsE24.showBottom(ChatAddPickLocationMapActivity.this, addressContainer, addressAnimationListener);
            }
        }

    }
}
