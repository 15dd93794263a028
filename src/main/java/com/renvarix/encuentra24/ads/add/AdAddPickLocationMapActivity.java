package com.renvarix.encuentra24.ads.add;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LocationUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.norvevik.g.maps.CameraUpdateFactory;
import org.norvevik.g.maps.ExtensionMap;
import org.norvevik.g.maps.OnMapReadyCallback;
import org.norvevik.g.maps.SupportMapFragment;
import org.norvevik.g.maps.model.BitmapDescriptorFactory;
import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.MarkerOptions;

/**
 * Picks the exact position of an ad on the map, starting at the region chosen before (or at the
 * edited ad's position). The point goes back as EXTRA_KEY_INTENT_ADD_AD_LOCATION; for a new ad
 * the address found for it is kept in the draft.
 */
public class AdAddPickLocationMapActivity extends PermissionCheck implements ExtensionMap.OnMapClickListener, OnMapReadyCallback {

    private ExtensionMap map;
    private LatLng selectedLatLng;
    private LatLng startLatLng;
    private int startZoom = 15;
    private String selectedAddress = "";
    private boolean editMode;
    private FloatingActionButton okButton;
    private LinearLayout addressContainer;
    private TextView addressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location_chat);

        Intent intent = getIntent();
        Node<Region> node = (Node<Region>) intent.getSerializableExtra("EXTRA_KEY_INTENT_NODE");
        Ad ad = intent.getParcelableExtra("AD");
        editMode = ad != null;
        if (node != null && node.getData() != null) {
            startLatLng = node.getData().getPosition();
            if (node.getData().getMapZoom() > 0) {
                startZoom = node.getData().getMapZoom();
            }
        }
        if (ad != null && ad.hasValidLocation()) {
            startLatLng = ad.getLatLng();
            startZoom = Math.max(ad.getZoom(), 15);
        }

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_UBICACION));

        SupportMapFragment mapFragment = SupportMapFragment.dynamicCast(getSupportFragmentManager().findFragmentById(R.id.ad_add_select_map));
        mapFragment.getMapAsync(this);

        findViewById(R.id.fab_my_location).setOnClickListener(this::onMyLocationClick);
        okButton = findViewById(R.id.fab_location_ok);
        okButton.setOnClickListener(this::onOkClick);
        okButton.hide();
        addressContainer = findViewById(R.id.ll_location_address);
        ((TextView) findViewById(R.id.tv_location)).setText(ResourceUtils.getString(R.string.TR_UBICACION));
        addressText = findViewById(R.id.tv_location_address);
    }

    private void onMyLocationClick(View v) {
        setPermissionCheck(R.string.TR_PERMISSION_LOCATION_RATIONALE, R.string.TR_PERMISSION_LOCATION, R.drawable.ic_location_permission, 2);
        checkPermission();
    }

    @Override
    public void permissionGranted(String id) {
        if (GenericUtils.checkLocationEnabled(this)) {
            showProgressDialog(true);
            LocationUtils.getMyLocation()
                    .thenAccept(location -> runOnUiThread(() -> onLocationReceived(location)))
                    .whenComplete((result, ex) -> runOnUiThread(this::dismissProgressDialog));
        }
    }

    private void onLocationReceived(Location location) {
        selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        showMarkerAt(selectedLatLng, 15);
    }

    private void onOkClick(View v) {
        Intent result = new Intent();
        result.putExtra("EXTRA_KEY_INTENT_ADD_AD_LOCATION", LatLng.toParcelable(selectedLatLng));
        result.putExtra("EXTRA_KEY_INTENT_ADD_LOCATION_ADDRESS", selectedAddress);
        if (!editMode) {
            AppPreferences.getInstance().setAdAddAddress(selectedAddress);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onMapReady(ExtensionMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            map.setOnMapClickListener(this);
            map.getUiSettings().setCompassEnabled(false);
            map.setMapType(ExtensionMap.getMapTypeNormal());
            if (startLatLng != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, startZoom));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        selectedLatLng = latLng;
        float zoom = map.getCameraPosition().getZoom();
        showMarkerAt(latLng, zoom > 15 ? (int) zoom : 15);
    }

    private void showMarkerAt(LatLng latLng, int zoom) {
        if (map != null && latLng != null) {
            map.clear();
            map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(this, R.drawable.ic_marker_featured)));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            okButton.show();
            selectedAddress = "";

            Location loc = new Location("newLocation");
            loc.setLatitude(latLng.getLatitude());
            loc.setLongitude(latLng.getLongitude());
            if (Geocoder.isPresent()) {
                new ReverseGeocodeTask(this).execute(loc);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Looks the picked point's address up off the main thread ("" when none is found).
     */
    private class ReverseGeocodeTask extends AsyncTask<Location, Void, String> {
        private final Context context;

        ReverseGeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Location... locations) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                return addresses != null && !addresses.isEmpty() ? addresses.get(0).getAddressLine(0) : "";
            } catch (IOException | IllegalArgumentException e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String address) {
            selectedAddress = address;
            addressText.setText(address);
            addressContainer.setVisibility(View.VISIBLE);
        }
    }
}
