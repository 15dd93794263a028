/*
 * Service response holding the UserEmail that UserEmailParser builds from the data of an ok reply.
 */
package com.renvarix.encuentra24.api.useremail;

import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class UserEmailResult extends ServiceResponse {

    private UserEmail email;

    public UserEmailResult() {
        super();
    }

    public void setEmail(UserEmail email) {
        this.email = email;
    }
}
