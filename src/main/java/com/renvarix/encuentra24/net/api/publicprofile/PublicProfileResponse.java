/*
 * Carries the parsed UserPublicProfile alongside the common ServiceResponse state; the profile
 * stays null unless parsing gets past reading the "user" object.
 */
package com.renvarix.encuentra24.net.api.publicprofile;

import com.renvarix.encuentra24.model.UserPublicProfile;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class PublicProfileResponse extends ServiceResponse {

    private UserPublicProfile profile;

    public UserPublicProfile getProfile() {
        return profile;
    }

    public void setProfile(UserPublicProfile profile) {
        this.profile = profile;
    }
}
