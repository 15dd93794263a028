/*
 * Carries the User parsed by UserParser, which stays null when parsing fails or the body reports
 * an error.
 */
package com.renvarix.encuentra24.api.user;

import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class UserResult extends ServiceResponse {
    private User user;

    public User getUser(){
        return this.user;
    }

    public void setUser(User user){
        this.user = user;
    }
}
