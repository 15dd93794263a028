/*
 * Holds one ad category built from a JSON node, and turns its icon name and slug into drawables, a
 * color and kind checks for the UI. The JSON constructor fills most fields, takes the slug from
 * its caller and picks the ad count for the country held in AppPreferences. Path, root fieldset,
 * icon resource and the selected flag are set only through setters or a parcel. Slug lookups
 * accept the Spanish and English spellings alike. The object travels as a Parcelable, whose write
 * and read steps must keep the same field order.
 */
package com.renvarix.encuentra24.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.ads.add.adapters.Category2;

import org.json.JSONObject;

public class Category implements Parcelable, Category2 {

    private String parent;
    private boolean isLeaf;
    private boolean hasMap;
    private String name;
    private String fieldset;
    private int sort;
    private String rootFielset;
    private String icon;
    private int iconResource;
    private String countAds;
    private String slug;
    private String path;
    private boolean mapPublish;

    /**
     * UI selection state, never set from JSON. It is still written to and read back from the
     * parcel, so a selection survives being passed on.
     */
    private boolean selected;

    public Category() {
    }

    /**
     * The slug comes from the caller rather than from the JSON. Missing keys fall back to org.json
     * defaults: empty strings, false, and 0 for sort. Because optString gives an empty string,
     * icon is never null on this path.
     */
    public Category(String slug, JSONObject json) {
        this.parent = json.optString("parent");
        this.isLeaf = json.optBoolean("isleaf");
        this.hasMap = json.optBoolean("hasmap");
        // Strips the "&gt;" entity and then trims the ends, so "&gt; Motos" becomes "Motos". Inner
        // spaces left by the removal stay.
        this.name = json.optString("name").replace("&gt;", "").trim();
        this.fieldset = json.optString("fieldset");
        this.sort = json.optInt("sort", 0);
        this.icon = json.optString("icon");
        this.mapPublish = json.optBoolean("mappublish");

        // Reads cntries.<countryId>.cnt for the current country and turns each apostrophe into a
        // dot, so {"cntries":{"5":{"cnt":"1'250"}}} with country id 5 gives "1.250". If either
        // object is missing, optJSONObject returns null and the next call throws. The catch then
        // leaves countAds null instead of failing the whole category. A present country with no
        // cnt key gives an empty string instead.
        try {
            this.countAds = json.optJSONObject("cntries")
                    .optJSONObject(String.valueOf(AppPreferences.getInstance().getCountryId()))
                    .optString("cnt").replace("'", ".");
        } catch (Exception e) {
            this.countAds = null;
        }

        this.slug = slug;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isLeaf() {
        return isLeaf;
    }

    public String getFieldset() {
        return fieldset;
    }

    @Override
    public int getSort() {
        return sort;
    }

    public void setRootFielset(String fielset) {
        this.rootFielset = fielset;
    }

    /**
     * Maps a null icon, as left by the no-argument constructor or a parcel, to an empty string. A
     * switch on a null String throws NullPointerException, and both image lookups below switch on
     * this value.
     */
    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMapPublish() {
        return mapPublish;
    }

    /**
     * Implements the Category2 lookup by turning the icon name into a small category drawable. For
     * example, "icon-category-animals" gives ic_category_pets and "icon-category-art" gives
     * ic_category_music. Any other name, the empty one included, gives 0.
     */
    @Override
    public int getImageResource() {
        switch (getIcon()) {
            case "icon-category-cars":
                return R.drawable.ic_category_car;
            case "icon-category-real-estate":
                return R.drawable.ic_category_real_estate;
            case "icon-shoperia":
                return R.drawable.ic_category_shoperia;
            case "icon-category-jobs":
                return R.drawable.ic_category_jobs;
            case "icon-category-electronics":
                return R.drawable.ic_category_electronics;
            case "icon-category-toys":
                return R.drawable.ic_category_toys;
            case "icon-category-trade":
                return R.drawable.ic_category_trade;
            case "icon-category-boats":
                return R.drawable.ic_category_boats;
            case "icon-category-animals":
                return R.drawable.ic_category_pets;
            case "icon-category-services":
                return R.drawable.ic_category_services;
            case "icon-category-education":
                return R.drawable.ic_category_education;
            case "icon-category-sport":
                return R.drawable.ic_category_sport;
            case "icon-category-construction":
                return R.drawable.ic_category_construction;
            case "icon-category-home":
                return R.drawable.ic_category_home;
            case "icon-category-art":
                return R.drawable.ic_category_music;
            case "icon-category-nonprofit":
                return R.drawable.ic_category_nonprofit;
            default:
                return 0;

        }
    }

    /**
     * Uses the same icon-to-drawable table as getImageResource, but for header art. An empty icon
     * falls back to a slug table below, while an unknown non-empty icon gives 0.
     */
    public int getHeaderImageResource() {
        switch (getIcon()) {
            case "icon-category-cars":
                return R.drawable.ic_category_header_car;
            case "icon-category-real-estate":
                return R.drawable.ic_category_header_real_estate;
            case "icon-shoperia":
                return R.drawable.ic_category_header_shoperia;
            case "icon-category-jobs":
                return R.drawable.ic_category_header_jobs;
            case "icon-category-electronics":
                return R.drawable.ic_category_header_electronics;
            case "icon-category-toys":
                return R.drawable.ic_category_header_toys;
            case "icon-category-trade":
                return R.drawable.ic_category_header_trade;
            case "icon-category-boats":
                return R.drawable.ic_category_header_boats;
            case "icon-category-animals":
                return R.drawable.ic_category_header_pets;
            case "icon-category-services":
                return R.drawable.ic_category_header_services;
            case "icon-category-education":
                return R.drawable.ic_category_header_education;
            case "icon-category-sport":
                return R.drawable.ic_category_header_sport;
            case "icon-category-construction":
                return R.drawable.ic_category_header_construction;
            case "icon-category-home":
                return R.drawable.ic_category_header_home;
            case "icon-category-art":
                return R.drawable.ic_category_header_music;
            case "icon-category-nonprofit":
                return R.drawable.ic_category_header_nonprofit;
            case "":
                // Without an icon the header is chosen by the category slug
                switch (slug) {
                    // Each header is listed under both its Spanish and its English slug, so
                    // "autos-motos" and "cars-auto-trucks-motorcycles" both give the motorbike
                    // header. Slugs not listed return 0.
                    case "autos-nuevos":
                    case "cars-auto-trucks-new-car":
                        return R.drawable.ic_category_header_veh_autos_nuevos;
                    case "autos-usados":
                    case "cars-auto-trucks-used-car":
                        return R.drawable.ic_category_header_veh_autos_usados;
                    case "autos-alquiler-de-autos":
                    case "cars-auto-trucks-rent":
                        return R.drawable.ic_category_header_veh_alquiler;
                    case "autos-camiones-y-buses":
                    case "cars-auto-trucks-truck-bus":
                        return R.drawable.ic_category_header_veh_trucks;
                    case "autos-motos":
                    case "cars-auto-trucks-motorcycles":
                        return R.drawable.ic_category_header_veh_motos;
                    case "autos-accesorios-para-autos-partes-y-piezas":
                    case "cars-auto-trucks-car-accessories":
                        return R.drawable.ic_category_header_veh_accesorios;
                    case "autos-yo-busco":
                    case "cars-auto-trucks-i-search":
                        return R.drawable.ic_category_header_veh_yo_busco;
                    case "bienes-raices-venta-de-propiedades":
                    case "real-estate-for-sale":
                        return R.drawable.ic_category_header_re_venta;
                    case "bienes-raices-alquiler":
                    case "real-estate-for-rent":
                        return R.drawable.ic_category_header_re_alquiler;
                    case "bienes-raices-alquiler-vacaciones":
                    case "real-estate-vacation-rentals":
                        return R.drawable.ic_category_header_re_vacacional;
                    case "bienes-raices-proyectos-nuevos":
                    case "real-estate-preconstruction-new-property":
                        return R.drawable.ic_category_header_re_proyectos;
                    case "real-estate-i-search-for":
                    case "bienes-raices-yo-busco":
                        return R.drawable.ic_category_header_re_yo_busco;
                    case "empleos-ofertas-de-trabajos":
                    case "jobs-work-employ-job-offers":
                        return R.drawable.ic_category_header_job_ofertas;
                    case "empleos-yo-busco":
                    case "jobs-work-employ-job-searchers":
                        return R.drawable.ic_category_header_job_hoja;
                    default:
                        return 0;
                }
            default:
                return 0;

        }
    }

    /**
     * Null when the JSON had no entry for the current country, and empty when the entry had no
     * cnt. Otherwise it is the dotted text formed in the constructor.
     */
    public String getCountAds() {
        return countAds;
    }

    @Override
    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * This is a substring test, so every slug in the real-estate tree matches, such as
     * "bienes-raices-alquiler" as well as "bienes-raices".
     */
    public boolean isRealEstate() {
        return slug.contains("bienes-raices") || slug.contains("real-estate");
    }

    /**
     * A substring test as in isRealEstate. "autos-motos" matches through "autos", and so does any
     * slug containing that text anywhere.
     */
    public boolean isCars() {
        return slug.contains("autos") || slug.contains("cars-auto-trucks");
    }


    /**
     * An exact match, unlike the two checks above. Only the two root slugs count, so
     * "empleos-yo-busco" returns false.
     */
    public boolean isJobs() {
        return slug.equals("empleos") || slug.equals("jobs-work-employ");
    }

    public boolean isHasMap() {
        return hasMap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;

    }

    public String getParent() {
        return parent;
    }

    /**
     * Picks a color by exact slug, so only the listed top-level slugs in either language get their
     * own color. Any other slug, subcategories included, gets R.color.primary. Each color is
     * resolved through the given context's resources.
     */
    public int getColor(Context context) {
        switch (slug) {
            case "empleos":
            case "jobs-work-employ":
                return ContextCompat.getColor(context, R.color.empleos);

            case "bienes-raices":
            case "real-estate":
                return ContextCompat.getColor(context, R.color.real_estate_new);

            case "autos":
            case "cars-auto-trucks":
                return ContextCompat.getColor(context, R.color.autos_new);

            case "electronica":
            case "electronic":
                return ContextCompat.getColor(context, R.color.electronica);

            case "anuncios-casificados-muebles-hogar-y-jardin":
            case "classified-listings-home-garden-furniture":
                return ContextCompat.getColor(context, R.color.muebles);

            case "anuncios-clasificados-juguetes-ninos":
            case "classified-listings-toys-children":
                return ContextCompat.getColor(context, R.color.juguetes);

            case "anuncios-casificados-mercancia-mayorista":
            case "classified-listings-trade-import-export":
                return ContextCompat.getColor(context, R.color.mercancia);

            case "anuncios-casificados-yates-barcos":
            case "classified-listings-boats-jet-ski-yachts":
                return ContextCompat.getColor(context, R.color.yates);

            case "anuncios-casificados-mascotas-animales":
            case "classified-listings-pets-animals":
                return ContextCompat.getColor(context, R.color.mascotas);

            case "anuncios-casificados-negocios-servicios":
            case "classified-listings-services-business":
                return ContextCompat.getColor(context, R.color.servicios);

            case "anuncios-casificados-cursos-clases-seminarios":
            case "classified-listings-schools-classes-seminars":
                return ContextCompat.getColor(context, R.color.cursos);

            case "anuncios-clasificados-deportes-y-ocio":
            case "classified-listings-sports-and-leisure":
                return ContextCompat.getColor(context, R.color.deportes);

            case "anuncios-casificados-construccion-y-mantenimiento":
            case "classified-listings-building-construction":
                return ContextCompat.getColor(context, R.color.construccion);

            case "anuncios-casificados-musica-moda-arte":
            case "classified-listings-music-fashion-art":
                return ContextCompat.getColor(context, R.color.musica);

            case "anuncios-clasificados-sin-fines-de-lucro":
            case "classified-listings-volunteers":
                return ContextCompat.getColor(context, R.color.sinfines);

            default:
                return ContextCompat.getColor(context, R.color.primary);
        }
    }

    //==================================
    // Parcelable
    //==================================

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        // Rebuilds a Category through the protected Parcel constructor.
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 14 fields, with each boolean as one byte (1 or 0). The protected Parcel
     * constructor reads them back in this exact order. Adding, removing or moving a field here
     * needs the same change there, or every later field reads a shifted value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeByte(this.isLeaf ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasMap ? (byte) 1 : (byte) 0);
        dest.writeString(this.fieldset);
        dest.writeInt(this.sort);
        dest.writeString(this.countAds);
        dest.writeString(this.slug);
        dest.writeString(this.path);
        dest.writeString(this.rootFielset);
        dest.writeString(this.icon);
        dest.writeInt(this.iconResource);
        dest.writeString(this.parent);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mapPublish ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel, and any non-zero byte reads as true. Unlike the JSON path, strings
     * here can come back null if they were null when written.
     */
    protected Category(Parcel in) {
        this.name = in.readString();
        this.isLeaf = in.readByte() != 0;
        this.hasMap = in.readByte() != 0;
        this.fieldset = in.readString();
        this.sort = in.readInt();
        this.countAds = in.readString();
        this.slug = in.readString();
        this.path = in.readString();
        this.rootFielset = in.readString();
        this.icon = in.readString();
        this.iconResource = in.readInt();
        this.parent = in.readString();
        this.selected = in.readByte() != 0;
        this.mapPublish = in.readByte() != 0;
    }

}
