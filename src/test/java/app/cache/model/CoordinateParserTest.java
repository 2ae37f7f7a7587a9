/*
 * Tests CoordinateParser's formula input. The input is degree-minute text in which letters stand
 * for digits. The letters get their values from setVariable or from definitions written into the
 * input. The hemisphere defaults come from the constructor. Each result is a packed location,
 * checked in millionths of a degree.
 */
package app.cache.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.cache.util.GeoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formula rules of CoordinateParser: fields, hemispheres, variables, definitions, errors. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateParserTest {

    /**
     * values alternate a name and a number, so its length must be even. Every pair is set after
     * setInput and before getLocation reads the result.
     */
    private static long parse(CoordinateParser parser, String input, Object... values) {
        parser.setInput(input);
        for (int i = 0; i < values.length; i += 2) {
            parser.setVariable((String) values[i], ((Number) values[i + 1]).doubleValue());
        }
        return parser.getLocation();
    }

    private static void assertAt(long location, int lat, int lon) {
        assertEquals(lat, GeoUtils.latitudeOf(location));
        assertEquals(lon, GeoUtils.longitudeOf(location));
    }

    @Test
    public void definitionsGiveTheVariablesTheirValues() {
        CoordinateParser parser = new CoordinateParser(true, true);
        // Definitions in front ("name=expr") and behind ("expr=name") give the values; nothing
        // is left to supply.
        parser.setInput("A=2*3 N 52° 3A.000 E 013° 1B.500 4+5=B");
        assertEquals(0, parser.getFreeVariables().size());
        // A=6 turns 3A.000 into 36 minutes and B=9 turns 1B.500 into 19.5, so the expected values
        // are 52+36/60 and 13+19.5/60 degrees.
        assertAt(parser.getLocation(), (int) ((52 + 36.0 / 60) * 1E6), (int) ((13 + 19.5 / 60) * 1E6));
    }

    @Test
    public void southAndWestNegateAndTheDefaultHemispheresApply() {
        CoordinateParser parser = new CoordinateParser(true, true);
        // 30 minutes is half a degree and 45 minutes is three quarters, so S and W give -33.5 and
        // -70.75 degrees.
        assertAt(parse(parser, "S 33° 30.000 W 070° 45.000"), -33500000, -70750000);
        // Without N/S the hemisphere given to the constructor is used; E/W ends the latitude.
        CoordinateParser south = new CoordinateParser(false, true);
        assertAt(parse(south, "33° 30.000 E 070° 45.000"), -33500000, 70750000);
    }

    @Test
    public void aBrokenExpressionIsAnErrorNamingItsToken() {
        CoordinateParser parser = new CoordinateParser(true, true);
        parser.setInput("N 52° 3(1.000 E 013° 25.000");
        assertThrows(IllegalArgumentException.class, parser::getLocation);
        // After the failure, getLastToken holds the token the parse stopped on.
        assertEquals("(1", parser.getLastToken());
    }
}
