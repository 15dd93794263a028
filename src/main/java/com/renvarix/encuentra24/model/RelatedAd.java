package com.renvarix.encuentra24.model;

import org.json.JSONObject;

/**
 * An ad of the "related ads" carousel of the ad detail: its id, first image and the few values
 * the card shows. Read from a JSON object whose keys are the getter names in lower case ("id",
 * "img", "title", "price", "used", "rooms", "square", "descr", "fuel", "mileage", "year",
 * "position", "category", "company", "lotsize"); a missing key gives "".
 */
public class RelatedAd {

    private final long id;
    private final String img;
    private final String title;
    private final String price;
    private final String used;
    private final String rooms;
    private final String square;
    private final String descr;
    private final String fuel;
    private final String mileage;
    private final String year;
    private final String position;
    private final String category;
    private final String company;
    private final String lotsize;

    public RelatedAd(JSONObject json) {
        this.id = json.optLong("id");
        this.img = json.optString("img");
        this.title = json.optString("title");
        this.price = json.optString("price");
        this.used = json.optString("used");
        this.rooms = json.optString("rooms");
        this.square = json.optString("square");
        this.descr = json.optString("descr");
        this.fuel = json.optString("fuel");
        this.mileage = json.optString("mileage");
        this.year = json.optString("year");
        this.position = json.optString("position");
        this.category = json.optString("category");
        this.company = json.optString("company");
        this.lotsize = json.optString("lotsize");
    }

    public long getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getUsed() {
        return used;
    }

    public String getRooms() {
        return rooms;
    }

    public String getSquare() {
        return square;
    }

    public String getDescr() {
        return descr;
    }

    public String getFuel() {
        return fuel;
    }

    public String getMileage() {
        return mileage;
    }

    public String getYear() {
        return year;
    }

    public String getPosition() {
        return position;
    }

    public String getCategory() {
        return category;
    }

    public String getCompany() {
        return company;
    }

    public String getLotsize() {
        return lotsize;
    }
}
