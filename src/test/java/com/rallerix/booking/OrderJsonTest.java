/*
 * Round-trips Order, CorporateOrder and TripDestination through toJson, toString and fromJson, and
 * compares the result field by field and with equals. The order helper builds one fixed order with
 * a padded street, requirements 60 and 62 and corporations 3 and 5, with or without a deadline, so
 * each test reads back known values.
 */
package com.rallerix.booking;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Orders travel as JSON between screens (arguments, extras, saved state); these round trips must
 * keep every field the next screen reads.
 */
public class OrderJsonTest {

    private static Order order(Date deadline) {
        // The spaces around the street stay in the input so that the read copy's trimmed street
        // can be checked.
        return new Order(" Marszałkowska ", "10", "Warszawa", "brama od podwórza", "Jan",
                new ArrayList<>(Arrays.asList(60, 62)), deadline, new ArrayList<>(Arrays.asList(3, 5)));
    }

    @Test
    public void orderWithDeadlineRoundTrips() throws Exception {
        Date deadline = new Date(1700000000000L);
        // Passing through toString and a new JSONObject matches how the order travels as text in
        // extras and saved state.
        Order read = Order.fromJson(new JSONObject(order(deadline).toJson().toString()));

        assertEquals(order(deadline), read);
        assertEquals("Marszałkowska", read.getStreet());   // trimmed
        assertEquals("brama od podwórza", read.getNotes());
        assertEquals("Jan", read.getClientName());
        assertEquals(deadline, read.getDeadline());
        assertEquals(Arrays.asList(3, 5), read.getCorporationIds());
        // The full address is street, number, comma and city; the short address drops the city.
        assertEquals("Marszałkowska 10, Warszawa", read.getFullAddress());
        assertEquals("Marszałkowska 10", read.getShortAddress());
    }

    @Test
    public void orderWithoutDeadlineStaysWithout() throws Exception {
        JSONObject json = order(null).toJson();

        // A missing deadline leaves out the termin key entirely rather than writing a null value.
        assertFalse(json.has("termin"));
        Order read = Order.fromJson(new JSONObject(json.toString()));
        assertFalse(read.hasDeadline());
        assertNull(read.getDeadline());
    }

    @Test
    public void corporateOrderRoundTripsWithAndWithoutPricing() throws Exception {
        // The arguments are the order, corporation id 3, 12 minutes, the name and pricing
        // "abc123"; the four-argument constructor used below has no pricing.
        CorporateOrder priced = new CorporateOrder(order(new Date(1700000000000L)), 3, 12, "Taxi Alfa", "abc123");
        CorporateOrder read = CorporateOrder.fromJsonCorporate(new JSONObject(priced.toCorporateJson().toString()));

        assertEquals(priced, read);
        assertEquals(3, read.getCorporationId());
        assertEquals(12, read.getDurationMinutes());
        assertEquals("Taxi Alfa", read.getCorporationName());
        assertTrue(read.hasPricing());
        assertEquals("abc123", read.getPricing());
        assertTrue(read.hasDeadline());

        CorporateOrder plain = new CorporateOrder(order(null), 5, 7, "Miejskie Taxi");
        read = CorporateOrder.fromJsonCorporate(new JSONObject(plain.toCorporateJson().toString()));
        assertFalse(read.hasPricing());
        assertFalse(read.hasDeadline());
        assertEquals(5, read.getCorporationId());
    }

    @Test
    public void tripDestinationKeepsStartAndDestination() throws Exception {
        TripDestination quote = new TripDestination(order(null), "bagaż", "Anna",
                new ArrayList<>(Arrays.asList(61)), "Warszawa", "Puławska", "2");
        TripDestination read = TripDestination.fromJson(new JSONObject(quote.toJson().toString()));

        // The destination form's name, notes and requirements replace the start order's.
        assertEquals("Anna", read.getOrderDetails().getClientName());
        assertEquals("bagaż", read.getOrderDetails().getNotes());
        assertEquals(Arrays.asList(61), read.getOrderDetails().getRequirements());
        // The corporation ids still come from the start order.
        assertEquals(Arrays.asList(3, 5), read.getOrderDetails().getCorporationIds());
        // The start address still comes from the original order, while the full address is built
        // from the destination fields: Puławska 2, Warszawa.
        assertEquals("Marszałkowska 10, Warszawa", read.getStartAddress());
        assertEquals("Puławska 2, Warszawa", read.getFullAddress());
        assertTrue(read.hasAddress());

        // A new quote from the order form has no destination yet.
        assertFalse(new TripDestination(order(null)).hasAddress());
    }
}
