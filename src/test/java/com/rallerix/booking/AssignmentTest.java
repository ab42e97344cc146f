/*
 * Plain JUnit tests of Assignment as built by fromJson from one poll entry. They cover how
 * AssignmentStatus.fromCode maps letters, that isOpen needs both car details and a status outside
 * k, m, a and w, that a taxi position counts only away from zero, and how the ETA is set from
 * seconds and carried between polls of the same ride. The ride helper fixes the address, colour,
 * driver phone and pickup point, so each test varies only id, status, model and taxi position.
 */
package com.rallerix.booking;

import com.rallerix.AppUtils;
import com.rallerix.booking.Assignment.AssignmentStatus;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A ride as the order poll reports it: its status letter, whether it still counts, and its ETA.
 */
public class AssignmentTest {

    /**
     * Puts the keys fromJson reads; the colour "biała" set here is what precedes the model in
     * getCarDescription.
     */
    private static Assignment ride(long id, String status, String model, double taxiLat, double taxiLon) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", id).put("stan", status).put("adres", "Marszałkowska 10")
                .put("modelTaks", model).put("kolorTaks", "biała").put("telKier", "600100200")
                .put("szerGeogrTaks", taxiLat).put("dlGeogrTaks", taxiLon)
                .put("szerGeogr", 52.2297).put("dlGeogr", 21.0122);
        return Assignment.fromJson(json);
    }

    @Test
    public void statusLettersMapToStatuses() {
        assertEquals(AssignmentStatus.NIEPODJETE, AssignmentStatus.fromCode("n"));
        assertEquals(AssignmentStatus.W_DRODZE, AssignmentStatus.fromCode("d"));
        assertEquals(AssignmentStatus.CZEKA, AssignmentStatus.fromCode("c"));
        assertEquals(AssignmentStatus.Z_KLIENTEM, AssignmentStatus.fromCode("z"));
        assertEquals(AssignmentStatus.KONIEC, AssignmentStatus.fromCode("k"));
        assertEquals(AssignmentStatus.MINA, AssignmentStatus.fromCode("m"));
        assertEquals(AssignmentStatus.ANULOWANY, AssignmentStatus.fromCode("a"));
        assertEquals(AssignmentStatus.KONIEC2, AssignmentStatus.fromCode("w"));
        // Unknown, empty and missing codes count as taken.
        assertEquals(AssignmentStatus.PODJETE, AssignmentStatus.fromCode("x"));
        assertEquals(AssignmentStatus.PODJETE, AssignmentStatus.fromCode(""));
        assertEquals(AssignmentStatus.PODJETE, AssignmentStatus.fromCode(null));
    }

    @Test
    public void openNeedsACarAndAnUnfinishedStatus() throws Exception {
        Assignment onTheWay = ride(1, "d", "Skoda Octavia", 52.23, 21.0);
        assertTrue(onTheWay.isOpen());
        assertEquals("biała Skoda Octavia", onTheWay.getCarDescription());

        // k, m, a and w are the finished codes; the message argument names the code whenever an
        // assertion fails.
        for (String finished : new String[]{"k", "m", "a", "w"}) {
            Assignment ride = ride(2, finished, "Skoda Octavia", 52.23, 21.0);
            assertFalse(finished, ride.isOpen());
        }
        // Without car details a ride is not open, whatever its status.
        JSONObject noCar = new JSONObject().put("id", 4).put("stan", "n");
        assertFalse(Assignment.fromJson(noCar).isOpen());
    }

    @Test
    public void progressNeedsTheTaxiPosition() throws Exception {
        Assignment located = ride(1, "d", "Kia", 52.24, 21.03);
        assertTrue(located.isOnTheWay());
        assertTrue(located.isApproaching());
        assertEquals(52.24, located.getTaxiLocation().getLatitude(), 1e-9);

        // A coordinate near zero means "no position".
        Assignment unknown = ride(1, "d", "Kia", 52.24, 0.005);
        // With longitude 0.005 the position is dropped: hasTaxiLocation is false and
        // getTaxiLocation is null. isOnTheWay is also false despite status d, so it depends on a
        // known position.
        assertFalse(unknown.hasTaxiLocation());
        assertNull(unknown.getTaxiLocation());
        assertFalse(unknown.isOnTheWay());
    }

    @Test
    public void etaIsNowPlusSecondsAndIsCopiedOnlyWhileOnTheWay() throws Exception {
        Assignment known = ride(7, "d", "Kia", 52.24, 21.03);
        // Before any updateEta the ETA text is the empty string, not null.
        assertEquals("", known.getEtaText());
        long before = System.currentTimeMillis();
        known.updateEta(90);
        long eta = known.getEta().getTime();
        // updateEta(90) adds 90000 ms to the clock at call time, so the result must lie between
        // before + 90000 and the current time + 90000.
        assertTrue(eta >= before + 90000 && eta <= System.currentTimeMillis() + 90000);
        assertEquals(AppUtils.dateTimeFormat.format(new Date(eta)), known.getEtaText());

        Assignment polled = ride(7, "d", "Kia", 52.25, 21.04);
        // The same id 7 with status still d, so the ETA is copied over.
        polled.updateEtaFrom(known);
        assertEquals(known.getEta(), polled.getEta());

        Assignment other = ride(8, "d", "Kia", 52.25, 21.04);
        // A different id (8), so nothing is copied.
        other.updateEtaFrom(known);
        assertNull(other.getEta());

        Assignment waiting = ride(7, "c", "Kia", 52.25, 21.04);
        // The same id but status c; the ETA is copied only while the ride is on the way.
        waiting.updateEtaFrom(known);
        assertNull(waiting.getEta());
    }

    @Test
    public void unknownPickupTimeShowsNothing() throws Exception {
        // Without czasPodjazdu the pickup text is empty; a millisecond value is formatted with
        // AppUtils.dateTimeFormat.
        assertEquals("", ride(1, "p", "Kia", 0, 0).formatPickupTime());
        Assignment timed = Assignment.fromJson(new JSONObject().put("czasPodjazdu", 1700000000000L));
        assertEquals(AppUtils.dateTimeFormat.format(new Date(1700000000000L)), timed.formatPickupTime());
    }
}
