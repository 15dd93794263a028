/*
 * Collects the countries CountryParser builds, in array order, beside the success flag inherited
 * from ServiceResponse; getCountries hands out the list itself, not a copy.
 */
package com.renvarix.encuentra24.net.countries;

import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class CountryResponse extends ServiceResponse {

    private final List<Country> countries = new ArrayList<>();

    public void addCountry(Country country) {
        countries.add(country);
    }

    public List<Country> getCountries() {
        return countries;
    }
}
