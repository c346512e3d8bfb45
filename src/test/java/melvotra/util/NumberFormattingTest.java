/*
 * Tests Formatter's locale-aware rendering of doubles. format switches between plain decimals and
 * scientific notation by magnitude, and the fixed-width forms pad with leading spaces or switch to
 * scientific to fit. formatOld counts significant digits, and main prints a demo.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NumberFormattingTest
{
    private final Formatter d_en = new Formatter(Locale.ENGLISH);
    private final Formatter d_de = new Formatter(Locale.GERMANY);

    @Test
    void formatChoosesDecimalOrScientificByMagnitude()
    {
        // The second argument counts digits after the point: 1234.5678 with 2 rounds to 1234.57,
        // and Germany uses a comma.
        assertEquals("1234.57", d_en.format(1234.5678, 2));
        assertEquals("1234,57", d_de.format(1234.5678, 2));
        // 0.0123 with 5 keeps no trailing zeros. 12345.678 and 0.00999 switch to scientific,
        // keeping 2 digits after the point.
        assertEquals("0.0123", d_en.format(0.0123, 5));
        assertEquals("1.23E+4", d_en.format(12345.678, 2));
        assertEquals("9.99E-3", d_en.format(0.00999, 2));
        assertEquals("1,23E-4", d_de.format(1.23456789E-4, 2));
        // Negative zero, and -0.01 rounded to 1 digit, print without a sign.
        assertEquals("0.0", d_en.format(-0.0, 3));
        assertEquals("0,0", d_de.format(-0.01, 1));
        assertEquals("NaN", d_en.format(Double.NaN, 3));
    }

    @Test
    void fixedWidthFormsKeepTheirWidth()
    {
        // 3.14159 is padded to 8 characters. 123456789 does not fit in 8 as a decimal, so it
        // becomes 1.235E+8, exactly 8 wide.
        assertEquals(" 3.14159", d_en.formatFixedWidth(3.14159, 8));
        assertEquals("1.235E+8", d_en.formatFixedWidth(123456789.0, 8));
        assertEquals("   2.5", d_en.formatFloat(2.5, 6));
        assertEquals("   2,5", d_de.formatFloat(2.5, 6));
        assertEquals("   0.0", d_en.formatFloat(-0.0, 6));
        assertEquals("1.2345E-4", d_en.formatSci(0.00012345, 9));
        // 9.99e5 rounds up to a mantissa of 10, renormalised to 1.0E+6.
        assertEquals("1.0E+6", d_en.formatSci(9.99e5, 6));
    }

    @Test
    void formatOldGivesSignificantDigits()
    {
        assertEquals("3.14", d_en.formatOld(3.14159, 3));
        assertEquals("3,14", d_de.formatOld(3.14159, 3));
        assertEquals("0.0", d_en.formatOld(0.0, 3));
        // Large values also go scientific in formatOld.
        assertTrue(d_en.formatOld(1234567.0, 3).contains("E+6"));
    }

    @Test
    void mainPrintsItsDemo()
    {
        // Redirects System.out into a buffer to capture the demo, and restores it in finally even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            Formatter.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text.startsWith("1.23E+8"));
        // The demo output includes a German-style line with a decimal comma.
        assertTrue(text.contains("-1,79769E+308"));
    }
}
