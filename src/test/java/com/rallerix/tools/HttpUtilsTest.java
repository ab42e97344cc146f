/*
 * Checks the query strings HttpUtils builds from an ordered list of pairs and from a map, and how
 * it joins a query to a URL. A null value gives an empty value, and empty input gives an empty
 * string.
 */
package com.rallerix.tools;

import android.util.Pair;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The form bodies every server call posts: raw keys, URL-encoded values.
 */
public class HttpUtilsTest {

    @Test
    public void pairsKeepOrderAndRepeatedKeys() {
        List<Pair<String, Object>> args = new ArrayList<>();
        args.add(new Pair<>("forms[start][ulica]", "Nowy Świat"));
        args.add(new Pair<>("wymagania[]", 60));
        args.add(new Pair<>("wymagania[]", 62));
        args.add(new Pair<>("szerGeogr", null));
        args.add(new Pair<>("uwagi", "a&b=c"));

        // Keys go out as given, with their brackets unescaped. Values are form-encoded: a space
        // becomes "+", Ś becomes its UTF-8 bytes %C5%9A, and & and = become %26 and %3D, so they
        // cannot split the pair.
        assertEquals("forms[start][ulica]=Nowy+%C5%9Awiat&wymagania[]=60&wymagania[]=62&szerGeogr=&uwagi=a%26b%3Dc",
                HttpUtils.buildQueryPairs(args));
        assertEquals("", HttpUtils.buildQueryPairs(new ArrayList<>()));
    }

    @Test
    public void mapGivesOneEncodedPairPerKey() {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("klucz", 9957);
        args.put("numerTelefonu", "600 100 200");
        args.put("time", null);

        assertEquals("klucz=9957&numerTelefonu=600+100+200&time=", HttpUtils.buildQueryMap(args));
        assertEquals("", HttpUtils.buildQueryMap(new HashMap<>()));
    }

    @Test
    public void appendQueryAddsOneQuestionMark() {
        assertEquals("http://h/a?x=1", HttpUtils.appendQuery("http://h/a", "x=1"));
        // A URL that already ends in "?" gets no second one.
        assertEquals("http://h/a?x=1", HttpUtils.appendQuery("http://h/a?", "x=1"));
        HashMap<String, Object> args = new HashMap<>();
        args.put("q", "ą");
        assertEquals("http://h/a?q=%C4%85", HttpUtils.appendQueryMap("http://h/a", args));
    }
}
