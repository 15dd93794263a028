/*
 * Builds the PUT that saves edits to an ad. The constructor seeds it with the ad's id, category,
 * fieldset, country, region, approval flag and stored fieldset values. Callers then add parameters
 * through the other methods, and approve, disapprove and setRegionSlug reuse names the constructor
 * already filled. String values go out as they are, lists become JSON arrays, and setPositionIds
 * assembles the list of position ids to apply.
 */
package com.renvarix.encuentra24.editad;

import android.net.Uri;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.norvevik.g.maps.model.LatLng;

public class EditAdRequest extends ApiRequest {
    public EditAdRequest(Ad ad) {
        this.setServiceName("SERVICE_EDIT_AD");
        this.setMethod("PUT");
        this.setUrl("https://www.classifieds.example/api.php/v1/ad");
        this.setAuthRequired(false);


        this.addParam("id", ad.getId());

        this.addParam("categoryslug", ad.getCategorySlug());
        this.addParam("fieldset", ad.getFieldsetType());
        this.addParam("countryid", ad.getCountryId());

        this.addParam("regionslug", ad.getRegionSlug());
        this.addParam("approveduser", ad.isApprovedUser());

        // Only String values other than adplan, and non-empty ArrayLists, are sent. Values of
        // other types, nulls and empty lists are skipped.
        for (String fieldName : ad.getFieldsets().keySet()) {
            Object value = ad.getFieldset(fieldName);

            if (value instanceof String && !fieldName.equals("adplan")) {
                this.addParam(fieldName, value);
            } else if (value instanceof ArrayList) {
                ArrayList<String> list = (ArrayList<String>) value;
                if (list != null && !list.isEmpty()) {
                    JSONArray jsonList = new JSONArray();
                    for (String item : list)
                        jsonList.put(item);

                    this.addParam(fieldName, jsonList);
                }
            }
        }
    }

    public void approve() {
        this.addParam("approveduser", true);
    }

    public void disapprove() {
        this.addParam("approveduser", false);
    }

    public void setRegionSlug(String regionSlug) {
        this.addParam("regionslug", regionSlug);
    }

    public void putFields(ArrayList<AdField> fields) {
        if (fields != null) {
            AdField field;
            for (int i = 0; i < fields.size(); i++) {
                field = fields.get(i);
                // Checkbox fields send their selected choices as a JSON array, even when that
                // array is empty, but send nothing when the selection is null.
                if (field.isCheckboxType()) {
                    if (field.getSelectedChoices() != null) {
                        JSONArray jsonList = new JSONArray();
                        for (String item : field.getSelectedChoices())
                            jsonList.put(item);

                        this.addParam(field.getName(), jsonList);
                    }
                } else if (field.isDropdownHierarchyType() && !StringUtils.isEmpty(field.getCustomValue())) {
                    this.addParam(field.getName(), field.getCustomValue());
                } else {
                    // A plain value is skipped when it is null, empty or exactly "-", so a field
                    // holding "-" sends nothing.
                    if (field.getValue() != null && !field.getValue().isEmpty() && !field.getValue().equals("-"))
                        this.addParam(field.getName(), field.getValue());
                }
            }
        }
    }

    /**
     * A null location adds nothing, leaving the coordinates unset.
     */
    public void setLocation(LatLng latLng) {
        if (latLng != null) {
            this.addParam("lat", latLng.getLatitude());
            this.addParam("lon", latLng.getLongitude());
        }
    }

    public void removeImage(String currentOptionUrl) {
        // Only the last path segment is sent, so a URL ending in /img/photo1.jpg gives photo1.jpg
        // as the image to remove.
        String fileName = Uri.parse(currentOptionUrl).getLastPathSegment();
        this.addParam("imgRemove", fileName);
    }

    /**
     * Builds positionids from the ad's pending item ids, filtered by which new position is
     * requested, then appends upFreePos and featurePos when they are non-null. For example,
     * pending ids A and FEAT1 with upFreePos U give [A, U], and with featurePos F instead they
     * give [FEAT1, F].
     */
    public void setPositionIds(Ad ad, String featurePos, String upFreePos, boolean include_pending) {
        JSONArray jsonList = new JSONArray();

        // When include_pending is false, only the explicit positions are sent.
        if (include_pending) {
            ArrayList<PayItem> pendingItems = ad.getPendingItems();

            if (pendingItems != null) {
                // When both positions are given, this branch wins and keeps only the non-feature
                // items. An empty upFreePos skips the branch but is still appended below, because
                // that check tests only for null.
                if(upFreePos != null && !upFreePos.isEmpty()){
                    // include only pending items that are not feature items
                    for (PayItem pItem : pendingItems) {
                        if(!pItem.getId().contains("FEAT"))
                        jsonList.put(pItem.getId());
                    }

                }else if(featurePos != null) {
                    // include only pending feature items
                    for (PayItem pItem : pendingItems) {
                        if(pItem.getId().contains("FEAT"))
                            jsonList.put(pItem.getId());
                    }
                }else {
                    // With neither position given, every pending item id is sent unfiltered.
                    for (PayItem pItem : pendingItems)
                        jsonList.put(pItem.getId());
                }
            }
        }

        if (upFreePos != null)
            jsonList.put(upFreePos);

        if (featurePos != null)
            jsonList.put(featurePos);

        this.addParam("positionids", jsonList);
    }
}
