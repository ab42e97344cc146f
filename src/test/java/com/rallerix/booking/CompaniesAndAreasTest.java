/*
 * Feeds the fixed CITIES and COMPANIES JSON to TaxiCompany and ServiceArea and checks the lists
 * built from them. The tests cover parsing with and without entries that lack idKorporacji,
 * keeping the entries of configured corporations, grouping by idMiasta into named areas, and
 * ordering by favourite cities and corporations. Every test shares these fixtures, so changing one
 * entry changes several expected counts at once.
 */
package com.rallerix.booking;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The city and corporation lists of "mobile/korporacje", as the call and favourites screens group
 * them.
 */
public class CompaniesAndAreasTest {

    private static final String CITIES = "[{\"id\":1,\"nazwa\":\"Warszawa\",\"szerGeogr\":52.2297,\"dlGeogr\":21.0122},"
            + "{\"id\":2,\"nazwa\":\"Kraków\",\"szerGeogr\":50.0614,\"dlGeogr\":19.9372},"
            + "{\"id\":3,\"nazwa\":\"Gdańsk\",\"szerGeogr\":54.352,\"dlGeogr\":18.6466}]";
    /**
     * Entry 103 has no idKorporacji and entry 901 points at city 99, which CITIES lacks; these two
     * cases drive the filtering assertions.
     */
    private static final String COMPANIES = "["
            + "{\"id\":101,\"idKorporacji\":3,\"idMiasta\":1,\"nazwa\":\"Taxi Alfa\",\"telefon\":\"221234567\",\"cenaKmDzienna\":2.4,\"cenaKmNocna\":3.6},"
            + "{\"id\":102,\"idKorporacji\":5,\"idMiasta\":1,\"nazwa\":\"Miejskie Taxi\",\"telefon\":\"229876543\",\"cenaKmDzienna\":2.2,\"cenaKmNocna\":3.3},"
            + "{\"id\":103,\"idMiasta\":1,\"nazwa\":\"Taxi Telefoniczne\",\"telefon\":\"224445566\",\"cenaKmDzienna\":2,\"cenaKmNocna\":3},"
            + "{\"id\":201,\"idKorporacji\":3,\"idMiasta\":2,\"nazwa\":\"Taxi Alfa\",\"telefon\":\"124567890\",\"cenaKmDzienna\":2.3,\"cenaKmNocna\":3.4},"
            + "{\"id\":901,\"idKorporacji\":9,\"idMiasta\":99,\"nazwa\":\"Bez miasta\",\"telefon\":\"1\"}]";

    private static ArrayList<Integer> ids(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    private static List<String> names(List<TaxiCompany> companies) {
        return TaxiCompany.namesOf(companies);
    }

    @Test
    public void phoneOnlyCompaniesAreLeftOutWhereOrderingIsPossible() throws Exception {
        // The boolean drops entries without idKorporacji: 5 entries parse with false and 4 with
        // true, 103 being the one left out.
        ArrayList<TaxiCompany> all = TaxiCompany.parseByRealId(new JSONArray(COMPANIES), false);
        ArrayList<TaxiCompany> orderable = TaxiCompany.parseByRealId(new JSONArray(COMPANIES), true);

        assertEquals(5, all.size());
        assertEquals(4, orderable.size());
        assertFalse(all.get(2).hasRealId());
        // Without a real id, getCompanyId still returns the entry's own id, 103.
        assertEquals(103, all.get(2).getCompanyId());
        assertEquals("224445566", all.get(2).getTelephone());
        // Prices use a comma decimal and two places, so 2.4 becomes "2,40 zł/km" and 3.6 becomes
        // "3,60 zł/km".
        assertEquals("2,40 zł/km", all.get(0).formatKmPrice());
        assertEquals("3,60 zł/km", all.get(0).formatNightKmPrice());
        // containsId matches the corporation id: 5 belongs to Miejskie Taxi, while 7 is in no
        // entry.
        assertTrue(TaxiCompany.containsId(5, orderable));
        assertFalse(TaxiCompany.containsId(7, orderable));
    }

    @Test
    public void configuredCorporationsKeepEveryCityTheyServe() throws Exception {
        // Corporation 3 serves cities 1 and 2, so both of its entries, 101 and 201, are kept in
        // input order.
        ArrayList<TaxiCompany> located = TaxiCompany.parseByLocations(new JSONArray(COMPANIES), ids(3));

        assertEquals(Arrays.asList(101, 201), Arrays.asList(located.get(0).getCompanyId(), located.get(1).getCompanyId()));
    }

    @Test
    public void companiesAreGroupedIntoTheirCities() throws Exception {
        HashMap<Integer, ServiceArea> byId = ServiceArea.mapFromJson(new JSONArray(CITIES));
        ArrayList<ServiceArea> areas = ServiceArea.groupByArea(byId,
                TaxiCompany.parseByRealId(new JSONArray(COMPANIES), false));

        // Cities without companies, and companies of unknown cities, are left out; names sort.
        assertEquals(2, areas.size());
        assertEquals("Kraków", areas.get(0).getName());
        assertEquals("Warszawa", areas.get(1).getName());
        // Warszawa holds 101, 102 and 103. Counting ids 3, 5 and 8 finds two, because 103 has no
        // corporation id and 8 matches nothing.
        assertEquals(3, areas.get(1).getCompanies().size());
        assertEquals(2, areas.get(1).countCompanies(ids(3, 5, 8)));
        // Kraków only has corporation 3, so looking for 5 gives 0.
        assertEquals(0, areas.get(0).countCompanies(ids(5)));
        // hasIdIn checks the area id, which is 1 for Warszawa.
        assertTrue(areas.get(1).hasIdIn(ids(1)));
    }

    @Test
    public void favouriteCitiesAndCorporationsComeFirst() throws Exception {
        ArrayList<ServiceArea> areas = ServiceArea.groupByAreaSorted(ServiceArea.mapFromJson(new JSONArray(CITIES)),
                TaxiCompany.parseByRealId(new JSONArray(COMPANIES), false), ids(1), ids(5));

        // Favourite city 1 moves Warszawa ahead of Kraków, reversing name order. Favourite
        // corporation 5 puts Miejskie Taxi first, and the rest follow by name.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(areas.get(0).getAreaId(), areas.get(1).getAreaId()));
        assertEquals(Arrays.asList("Miejskie Taxi", "Taxi Alfa", "Taxi Telefoniczne"), names(areas.get(0).getCompanies()));

        // Re-sorting after a toggle, as the screens do.
        areas.sort(new ServiceArea.SelectedAreaComparator(ids()));
        assertEquals("Kraków", areas.get(0).getName());
        areas.get(1).getCompanies().sort(new TaxiCompany.PreferredLocationComparator(ids()));
        assertEquals(Arrays.asList("Miejskie Taxi", "Taxi Alfa", "Taxi Telefoniczne"), names(areas.get(1).getCompanies()));
        // An empty preference keeps name order, while preferring corporation 3 lifts Taxi Alfa to
        // the top.
        areas.get(1).getCompanies().sort(new TaxiCompany.PreferredLocationComparator(ids(3)));
        assertEquals("Taxi Alfa", areas.get(1).getCompanies().get(0).getName());
    }
}
