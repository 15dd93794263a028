/*
 * Collects the phones parsed from a list reply in arrival order, plus the server's maximum phone
 * count, which is read back through getLimit.
 */
package com.renvarix.encuentra24.net.api.userphone.add;

import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class UserPhoneListResponse extends ServiceResponse {
    /**
     * Stays 0 when parsing fails before maxcount is reached.
     */
    private int maxCount;
    /**
     * Created once and returned directly, so getPhones callers see, and can change, the same list
     * that addPhone fills.
     */
    private final ArrayList<UserPhone> phones = new ArrayList<>();


    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getLimit() {
        return this.maxCount;
    }

    public void addPhone(UserPhone phone) {
        this.phones.add(phone);
    }

    public ArrayList<UserPhone> getPhones() {
        return phones;
    }
}
