/*
 * Pairs a category slug with its list of user plans and passes both on as a Parcelable. The plans
 * are parceled through UserPlan's own CREATOR.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CategoryUserPlans implements Parcelable {
    private String categorySlug;
    private ArrayList<UserPlan> categoryPlans;

    public CategoryUserPlans(String categorySlug, ArrayList<UserPlan> categoryPlans) {
        this.categorySlug = categorySlug;
        // Keeps the caller's list object itself, so later changes made through that reference show
        // here too.
        this.categoryPlans = categoryPlans;
    }

    public String getCategorySlug() {
        return categorySlug;
    }

    public void setCategorySlug(String categorySlug) {
        this.categorySlug = categorySlug;
    }

    public ArrayList<UserPlan> getCategoryPlans() {
        return categoryPlans;
    }

    public void setCategoryPlans(ArrayList<UserPlan> categoryPlans) {
        this.categoryPlans = categoryPlans;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.categorySlug);
        // The list goes after the slug as a typed list. The Parcel constructor must read it in
        // that position with UserPlan.CREATOR. A null list is written as null and read back as
        // null.
        dest.writeTypedList(this.categoryPlans);
    }

    private CategoryUserPlans(Parcel in) {
        this.categorySlug = in.readString();
        this.categoryPlans = in.createTypedArrayList(UserPlan.CREATOR);
    }

    public static final Parcelable.Creator<CategoryUserPlans> CREATOR = new Parcelable.Creator<CategoryUserPlans>() {
        @Override
        public CategoryUserPlans createFromParcel(Parcel source) {
            return new CategoryUserPlans(source);
        }

        @Override
        public CategoryUserPlans[] newArray(int size) {
            return new CategoryUserPlans[size];
        }
    };
}
