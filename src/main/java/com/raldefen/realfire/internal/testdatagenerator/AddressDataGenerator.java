/*
 * Supplies fake address values by field name: each refresh draws one street, city, state
 * abbreviation, country code, postal code, latitude, longitude and full address from a javafaker
 * Address and caches them in a map. Generators from forField read that map, so all address fields
 * of a row come from one draw until the next refresh.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.github.javafaker.Address;

import java.util.HashMap;
import java.util.Map;

public class AddressDataGenerator implements FakeDataSource {
    private Address address;

    private Map<String, Object> data;

    public AddressDataGenerator() {
        this(null);
    }

    public AddressDataGenerator(String locale) {
        this.address = FakerFactory.create(locale).address();

        refresh();
    }

    @Override
    public void refresh() {
        data = new HashMap<>();
        data.putAll(Dtils.mapOf("street", address.streetAddress(),
                "city", address.city(),
                "state", address.stateAbbr(),
                "countryCode", address.countryCode(),
                "postalCode", address.zipCode(),
                "latitude", address.latitude(),
                "longitude", address.longitude(),
                "full", address.fullAddress()
        ));
    }

    @Override
    public ValueGenerator forField(String field) {
        // The lambda reads the data field when it is called, so it sees the map from the latest
        // refresh; an unknown field name yields null.
        return () -> data.get(field);
    }
}
