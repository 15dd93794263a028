/*
 * Holds the UserPhone built from a successful reply, in addition to the ServiceResponse success
 * and error state.
 */
package com.renvarix.encuentra24.net.api.userphone;

import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class UserPhoneResponse extends ServiceResponse {
    private UserPhone phone;

    public void setPhone(UserPhone phone) {
        this.phone = phone;
    }
}
