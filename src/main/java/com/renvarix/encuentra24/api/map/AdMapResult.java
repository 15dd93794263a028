/*
 * Holds the parsed map markers together with the total, count and biurl values read by
 * AdMapParser.
 */
package com.renvarix.encuentra24.api.map;

import com.renvarix.encuentra24.model.AdMap;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.List;

public class AdMapResult extends ServiceResponse {

    /**
     * Null until setMaps runs. After a successful AdMapParser run it is a list, possibly empty.
     */
    private List<AdMap>  maps;
    private String biurl;
    private int total;
    private int count;

    public AdMapResult (){}

    public List<AdMap> getMaps() {
        return maps;
    }

    public void setMaps(List<AdMap> ads) {
        this.maps = ads;
    }

    public void setTotal(int total){
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int val) {
        this.count = val;
    }

    // BIURL
    public String getBiurl() {
        return biurl;
    }

    public void setBiurl(String val) {
        this.biurl = val;
    }


}
