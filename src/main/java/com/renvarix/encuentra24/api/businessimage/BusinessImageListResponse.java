/*
 * Carries a list of image strings alongside the success and error fields inherited from
 * ServiceResponse; the list stays null until setImages is called.
 */
package com.renvarix.encuentra24.api.businessimage;

import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class BusinessImageListResponse extends ServiceResponse {

    private ArrayList<String> images;

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
}
