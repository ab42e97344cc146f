/*
 * Checks SavedRequest as the history stores it. serialize followed by deserialize keeps every
 * entry equal, and the time shown is the deadline or else the save time. Equality ignores the
 * second constructor value and the save date but not the order, and unreadable text yields an
 * empty list.
 */
package com.rallerix.booking;

import com.rallerix.AppUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The trip history kept under "przejazdy".
 */
public class SavedRequestTest {

    private static Order order(String street, Date deadline) {
        return new Order(street, "1", "Kraków", "", "Ola", new ArrayList<>(Arrays.asList(62)), deadline,
                new ArrayList<>(Arrays.asList(3)));
    }

    @Test
    public void historySurvivesSerialization() {
        Date savedAt = new Date(1700000000000L);
        Date deadline = new Date(1700003600000L);
        ArrayList<SavedRequest> trips = new ArrayList<>();
        // createTrip turns a corporate order into a history entry, so both kinds of entry share
        // one list here.
        trips.add(new CorporateOrder(order("Floriańska", null), 3, 5, "Taxi Alfa").createTrip());
        trips.add(new SavedRequest(order("Długa", deadline), 0.0, savedAt));

        ArrayList<SavedRequest> read = SavedRequest.deserialize(SavedRequest.serialize(trips));

        assertEquals(trips, read);
        assertEquals("Floriańska 1, Kraków", read.get(0).getAddressText());
        // The time shown is the deadline when the order had one.
        assertEquals(AppUtils.dateTimeFormat.format(deadline), read.get(1).getRequiredByText());
        assertEquals(order("Długa", deadline), read.get(1).getOrder());
        assertEquals(deadline, read.get(1).getOrder().getDeadline());
    }

    @Test
    public void timeShownIsTheSaveTimeWithoutDeadline() {
        Date savedAt = new Date(1700000000000L);
        SavedRequest trip = new SavedRequest(order("Długa", null), 0.0, savedAt);

        SavedRequest read = SavedRequest.deserialize(SavedRequest.serialize(new ArrayList<>(Arrays.asList(trip)))).get(0);
        assertEquals(AppUtils.dateTimeFormat.format(savedAt), read.getRequiredByText());
    }

    @Test
    public void sameOrderIsTheSameTripWhenever() {
        ArrayList<SavedRequest> history = new ArrayList<>();
        history.add(new SavedRequest(order("Długa", null), 0.0, new Date(1000)));

        // Only the order decides equality: 5.0 and a later date still match, so contains finds the
        // existing trip.
        assertTrue(history.contains(new SavedRequest(order("Długa", null), 5.0, new Date(2000))));
        assertFalse(history.contains(new SavedRequest(order("Karmelicka", null), 0.0, new Date(1000))));
        Order otherNotes = new Order("Długa", "1", "Kraków", "z psem", "Ola",
                new ArrayList<>(Arrays.asList(62)), null, new ArrayList<>());
        // Notes "z psem" and an empty corporation list make a different order, and hence a
        // different trip.
        assertNotEquals(history.get(0), new SavedRequest(otherNotes, 0.0, new Date(1000)));
    }

    @Test
    public void emptyOrBrokenHistoryReadsAsEmpty() {
        assertEquals(0, SavedRequest.deserialize("[]").size());
        // Text that is not JSON reads as an empty history instead of throwing.
        assertEquals(0, SavedRequest.deserialize("nie json").size());
    }
}
