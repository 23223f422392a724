// Stand-in for the app's REST server (the real server can't be had here): answers a VIN check
// from the VIN itself (format, North American check digit, model year, maker from the WMI).
package me.calrolix.stubserver;

import java.util.Map;

final class Vin {
    private Vin() {}

    private static final String LETTERS = "ABCDEFGHJKLMNPRSTUVWXYZ";
    private static final String LETTER_VALUES = "12345678123457923456789";
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    /** Model-year codes in order from 1980 (and again from 2010). */
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final Map<String, String> MAKES = Map.ofEntries(
            Map.entry("1HG", "Honda"), Map.entry("JHM", "Honda"),
            Map.entry("1FA", "Ford"), Map.entry("1FT", "Ford"), Map.entry("3FA", "Ford"),
            Map.entry("1G1", "Chevrolet"), Map.entry("1GC", "Chevrolet"),
            Map.entry("4T1", "Toyota"), Map.entry("JTD", "Toyota"),
            Map.entry("1N4", "Nissan"), Map.entry("5YJ", "Tesla"),
            Map.entry("WBA", "BMW"), Map.entry("3VW", "Volkswagen"));

    static boolean wellFormed(String vin) {
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = vin.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : LETTER_VALUES.charAt(LETTERS.indexOf(c)) - '0';
            sum += value * WEIGHTS[i];
        }
        int rest = sum % 11;
        return vin.charAt(8) == (rest == 10 ? 'X' : (char) ('0' + rest));
    }

    /** The decoded vehicle, or null when the maker or year is not known. */
    static Model.Vehicle decode(String vin) {
        String make = MAKES.get(vin.substring(0, 3));
        int yearIndex = YEAR_CODES.indexOf(vin.charAt(9));
        if (make == null || yearIndex < 0) return null;
        Model.Vehicle v = new Model.Vehicle();
        v.vin = vin;
        // A letter in position 7 marks the 2010-2039 cycle.
        v.year = 1980 + yearIndex + (Character.isLetter(vin.charAt(6)) ? 30 : 0);
        v.make = make;
        v.model = "Unknown";
        v.trim = "";
        return v;
    }
}
