/*
 * Models one of a user's phone numbers read from JSON, joining its parts into a single dialable
 * id. Numbers sort so that the preferred ones come first.
 */
package com.renvarix.encuentra24.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhone implements Comparable<UserPhone> {
    private String numberId;
    private String numberLocal;
    private String numberArea;
    private String numberFormatted;
    private String numberCountry;
    private boolean mobile;
    private boolean defaultPhone;
    private boolean login;
    private boolean confirmed;

    /**
     * The id-only constructor leaves the number parts null and every flag false.
     */
    public UserPhone(String numberId) {
        this.numberId = numberId;
    }

    /**
     * The four number parts are required and throw JSONException when absent, while the flags
     * default to false.
     */
    public UserPhone(JSONObject json) throws JSONException {
        this.numberLocal = json.getString("numberlocal");
        this.numberArea = json.getString("numberarea");
        this.numberFormatted = json.getString("numberformatted");
        this.numberCountry = json.getString("numbercountry");

        // Joins an international "00" prefix with the country, area and local parts, so "506", "2"
        // and "1234567" give "0050621234567".
        this.numberId = "00" + this.numberCountry + this.numberArea + this.numberLocal;
        this.mobile = json.optBoolean("is_mobile", false);
        this.defaultPhone = json.optBoolean("is_default", false);
        this.login = json.optBoolean("is_login", false);
        this.confirmed = json.optBoolean("confirmed", false);
    }

    public String getNumberId() {
        return numberId;
    }

    public String getNumberLocal() {
        return numberLocal;
    }

    public String getNumberArea() {
        return numberArea;
    }

    public String getNumberFormatted() {
        return numberFormatted;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isDefaultPhone() {
        return defaultPhone;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public int compareTo(UserPhone o) {
        // Order confirmed at top
        if(this.confirmed && !o.confirmed){
            return -1;
        } else if(!this.confirmed && o.confirmed){
            return 1;
        }
        // Order default at top
        else if(this.defaultPhone && !o.defaultPhone){
            return -1;
        } else if(!this.defaultPhone && o.defaultPhone){
            return 1;
        }
        // Order login at top
        else if(this.login && !o.login){
            return -1;
        } else if(!this.login && o.login){
            return 1;
        }
        // Order mobile at top
        else if(this.isMobile() && !o.isMobile()){
            return -1;
        } else if(!this.isMobile() && o.isMobile()){
            return 1;
        }
        return 0;
    }

}
