/*
 * Wraps one taxi assignment read from a JSON object: fromJson maps the status code through
 * AssignmentStatus.fromCode, fills missing text with empty strings and missing numbers with zero,
 * and passes them to the private constructor. The status checks combine the status with whether
 * the taxi and pickup coordinates count as present. The ETA is the only field that changes after
 * construction. It starts null and is set either from a seconds-left count with updateEta or
 * copied from another snapshot of the same assignment with updateEtaFrom.
 */
package com.rallerix.booking;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.AppUtils;
import com.rallerix.tools.JsonUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class Assignment {

    /**
     * Each status carries a one-letter wire code, a title string resource, a notification string
     * resource and a priority number returned by getPriority; MINA uses its title resource for
     * both.
     */
    public enum AssignmentStatus {
        NIEPODJETE("n", R.string.NIEPODJETE, R.string.NIEPODJETE_notify, 6),
        PODJETE("p", R.string.PODJETE, R.string.PODJETE_notify, 8),
        W_DRODZE("d", R.string.W_DRODZE, R.string.W_DRODZE_notify, 8),
        CZEKA("c", R.string.CZEKA, R.string.CZEKA_notify, 10),
        Z_KLIENTEM("z", R.string.Z_KLIENTEM, R.string.Z_KLIENTEM_notify, 5),
        KONIEC("k", R.string.KONIEC, R.string.KONIEC_notify, 0),
        MINA("m", R.string.MINA, R.string.MINA, 2),
        ANULOWANY("a", R.string.ANULOWANY, R.string.ANULOWANY_notify, 2),
        KONIEC2("w", R.string.KONIEC2, R.string.KONIEC2_notify, 0);

        private String code;
        private int titleRes;
        private int notifyRes;
        private int priority;

        AssignmentStatus(String code, int titleRes, int notifyRes, int priority) {
            this.code = code;
            this.titleRes = titleRes;
            this.notifyRes = notifyRes;
            this.priority = priority;
        }

        /**
         * Scans every value comparing codes; a code that matches none, including an empty string
         * from a missing field, falls back to PODJETE instead of failing.
         */
        public static AssignmentStatus fromCode(String code) {
            for (AssignmentStatus item : AssignmentStatus.values()) {
                if (item.code.equals(code))
                    return item;
            }
            return AssignmentStatus.PODJETE;
        }

        public int getPriority() {
            return priority;
        }

        public int getNotifyRes() {
            return notifyRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

    }

    private long id;
    private AssignmentStatus status;
    private String address;
    private int corporationId;
    private Date pickupTime;
    private String carModel, carColor;
    private String requirements;
    private String driverPhone;
    private double taxiLatitude, taxiLongitude;
    private double latitude, longitude;

    /**
     * Null until updateEta or updateEtaFrom runs; it is never read from JSON.
     */
    private Date eta;//computed, in-memory property

    private Assignment(long id, AssignmentStatus status, String address, int corporationId,
                       Date pickupTime, String carModel, String carColor, String requirements,
                       String driverPhone, double taxiLatitude, double taxiLongitude, double latitude,
                       double longitude) {
        this.id = id;
        this.status = status;
        this.address = address;
        this.corporationId = corporationId;
        this.pickupTime = pickupTime;
        this.carModel = carModel;
        this.carColor = carColor;
        this.requirements = requirements;
        this.driverPhone = driverPhone;
        this.taxiLatitude = taxiLatitude;
        this.taxiLongitude = taxiLongitude;
        this.latitude = latitude;
        this.longitude = longitude;
        eta = null;
    }

    public static Assignment fromJson(JSONObject json) {
        AssignmentStatus status = AssignmentStatus.fromCode(json.optString("stan"));
        String address = JsonUtils.optString(json, "adres", "");
        long id = json.optLong("id", 0L);
        int idKorp = json.optInt("idKorp", 0);
        // A missing pickup time becomes 0 and so the epoch Date; formatPickupTime and toString
        // treat 0 millis as no time.
        long pickupTime = json.optLong("czasPodjazdu", 0L);
        String carModel = JsonUtils.optString(json, "modelTaks", ""), carColor = JsonUtils.optString(json, "kolorTaks", "");
        String requirements = JsonUtils.optString(json, "wymagania", "");
        String driverPhone = JsonUtils.optString(json, "telKier", "");
        double taxiLatitude = json.optDouble("szerGeogrTaks", 0.0);
        double taxiLongitude = json.optDouble("dlGeogrTaks", 0.0);
        double latitude = json.optDouble("szerGeogr", 0.0);
        double longitude = json.optDouble("dlGeogr", 0.0);
        return new Assignment(id, status, address, idKorp, new Date(pickupTime), carModel, carColor,
                requirements, driverPhone, taxiLatitude, taxiLongitude, latitude, longitude);
    }

    /**
     * Both coordinates must be more than 0.01 away from zero, so the 0.0 default and points near
     * the equator or prime meridian count as absent; for example 52.23, 0.005 gives false.
     */
    public boolean hasTaxiLocation() {
        return (Math.abs(taxiLatitude) > 0.01) && (Math.abs(taxiLongitude) > 0.01);
    }

    /**
     * Returns null whenever hasTaxiLocation is false, so callers must check before using the
     * result.
     */
    public LatLng getTaxiLocation() {
        return !hasTaxiLocation() ? null : new LatLng(taxiLatitude, taxiLongitude);
    }

    public LatLng getAddressLocation() {
        return !hasAddressLocation() ? null : new LatLng(latitude, longitude);
    }

    public boolean hasAddressLocation() {
        return (Math.abs(latitude) > 0.01) && (Math.abs(longitude) > 0.01);
    }

    /**
     * Not the plain negation of isFinished: a non-final status with both car color and model empty
     * is neither open nor finished.
     */
    public boolean isOpen() {
        return status != AssignmentStatus.KONIEC && status != AssignmentStatus.KONIEC2
                && status != AssignmentStatus.ANULOWANY && status != AssignmentStatus.MINA
                && !getCarDescription().isEmpty();
    }

    /**
     * Needs a taxi position as well as an en-route, waiting or with-client status; PODJETE and
     * NIEPODJETE never count.
     */
    public boolean isInProgress() {
        return hasTaxiLocation() && (status == AssignmentStatus.W_DRODZE || status == AssignmentStatus.CZEKA
                || status == AssignmentStatus.Z_KLIENTEM);
    }

    public boolean isFinished() {
        return status == AssignmentStatus.KONIEC || status == AssignmentStatus.MINA
                || status == AssignmentStatus.ANULOWANY || status == AssignmentStatus.KONIEC2;
    }


    public boolean isOnTheWay() {
        return status == AssignmentStatus.W_DRODZE && hasTaxiLocation();
    }

    /**
     * Narrower than isOnTheWay, because the pickup coordinates must also be known.
     */
    public boolean isApproaching() {
        return status == AssignmentStatus.W_DRODZE && hasTaxiLocation() && hasAddressLocation();
    }

    public String getAddress() {
        return address;
    }

    public String formatPickupTime() {
        // Zero millis marks a missing pickup time and yields an empty string instead of the epoch
        // date.
        return pickupTime.getTime() == 0 ? "" : AppUtils.dateTimeFormat.format(pickupTime);
    }

    public long getId() {
        return id;
    }

    /**
     * Color comes before model, and trim drops the spare space when one part is empty, so "red"
     * and "" give "red", and two empty parts give "", which isOpen relies on.
     */
    public String getCarDescription() {
        return String.format(AppUtils.polishLocale, "%s %s", carColor, carModel).trim();
    }

    public String getEtaText() {
        return formatEta(AppUtils.dateTimeFormat);
    }

    public String formatEta(DateFormat format) {
        return eta != null ? format.format(eta) : "";
    }

    public Date getEta() {
        return eta;
    }

    @Override
    public String toString() {
        String s = "Zlecenie{id=" + id + ", stan=" + status + ", idKorp=" + corporationId;
        if (address.length() > 0)
            s += ", adres='" + address + '\'';
        if (pickupTime.getTime() != 0)
            s += ", czasPodjazdu=" + pickupTime;
        if (carModel.length() > 0)
            s += ", modelTask='" + carModel + '\'';
        if (carColor.length() > 0)
            s += ", kolorTask='" + carColor + '\'';
        if (requirements.length() > 0)
            s += ", wymagania='" + requirements + '\'';
        if (driverPhone.length() > 0)
            s += ", telKier='" + driverPhone + '\'';
        if (taxiLatitude != 0)
            s += ", szerGeogrTaks=" + taxiLatitude;
        if (taxiLongitude != 0)
            s += ", dlGeogrTaks=" + taxiLongitude;
        if (latitude != 0)
            s += ", szerGeogr=" + latitude;
        if (longitude != 0)
            s += ", dlGeogr=" + longitude;
        s += '}';
        return s;
    }

    public AssignmentStatus getStatus() {
        return status;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getRequirements() {
        return requirements;
    }

    /**
     * Adds the remaining seconds to the current clock time, so 90 seconds at 12:00:00 sets the ETA
     * to 12:01:30.
     */
    public void updateEta(int secondsLeft) {
        Calendar now = GregorianCalendar.getInstance();
        now.add(Calendar.SECOND, secondsLeft);
        eta = now.getTime();
    }

    public void updateEtaFrom(Assignment another) {
        // Ignores snapshots of a different assignment and copies the ETA only while this one is on
        // the way; the copied value may be null.
        if (this.id != another.id) return;
        if (isOnTheWay()) this.eta = another.eta;
    }

}
