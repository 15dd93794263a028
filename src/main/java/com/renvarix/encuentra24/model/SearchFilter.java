/*
 * Serializable filter item holding a slug, a display name, a parent slug and the key of the
 * SearchField it belongs to. Equality compares slug and name when both sides have a slug and name
 * alone otherwise; e.g. ("x", "Red") equals (null, "Red").
 */
package com.renvarix.encuentra24.model;

import java.io.Serializable;

public class SearchFilter implements Serializable {
    private String slug,name,parentSlug,field;

    public SearchFilter(){

    }

    public SearchFilter(String slug, String name, String parentSlug, String field) {
        this.slug = slug;
        this.name = name;
        this.parentSlug = parentSlug;
        this.field = field;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentSlug() {
        return parentSlug;
    }

    public void setParentSlug(String parentSlug) {
        this.parentSlug = parentSlug;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (o == null) return flag;
        if (!(o instanceof SearchFilter)) return flag;
        SearchFilter item = (SearchFilter)o;
        // Both sides are compared by name.equals, so a non-null name on this object is expected.
        if(this.slug != null && item.slug != null)
            return this.slug.equals(item.slug) && this.name.equals(item.name);
        return this.name.equals(item.name);
    }

    @Override
    public int hashCode() {
        // The hash uses name alone, since filters that are equal always share a name.
        return 37 + (name == null ? 0 : name.hashCode());
    }
}
