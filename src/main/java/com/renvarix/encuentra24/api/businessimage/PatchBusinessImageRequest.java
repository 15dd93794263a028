/*
 * Builds a PATCH request that sends two image names as a JSON array under the swap parameter, each
 * cut down to the part after its last slash.
 */
package com.renvarix.encuentra24.api.businessimage;

import com.renvarix.encuentra24.net.client.ApiRequest;

import org.json.JSONArray;

public class PatchBusinessImageRequest extends ApiRequest {
    public PatchBusinessImageRequest(String imageName1, String imageName2) {
        setServiceName("PATCH_BUSINESS_IMAGE");
        setMethod("PATCH");
        setUrl("https://www.classifieds.example/api.php/v1/user/businessimage");
        setAuthRequired(false);
        // Only the file names of both images are sent to swap their positions
        final JSONArray files = new JSONArray();
        // lastIndexOf finds the last slash, so "a/b/c.jpg" becomes "c.jpg"; a name with no slash
        // gives -1, plus 1 is 0, and the whole name is kept.
        files.put(imageName1.substring(imageName1.lastIndexOf("/") + 1));
        files.put(imageName2.substring(imageName2.lastIndexOf("/") + 1));
        // The array goes out as its JSON text, for example ["c.jpg","d.jpg"].
        addParam("swap", files.toString());
    }
}
