package com.rallerix.geo;

/**
 * An address found for a map point by {@link ReverseGeocoder}. The point itself is not kept: the
 * callers store their own.
 */
public class AddressResult {

    private String street;
    private String houseNumber;
    private String city;

    public AddressResult(String street, String houseNumber, String city) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCity() {
        return city;
    }
}
