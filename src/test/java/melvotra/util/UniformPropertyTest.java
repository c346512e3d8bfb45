/*
 * Checks how PropertyUtil reads and writes one property across a mixed selection. getProperty
 * combines the values of supporting objects into one shared value or a marker, and setProperty
 * writes only to objects of the property's type.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class UniformPropertyTest
{
    static class Part
    {
        String d_color;
        Part(String color) { d_color = color; }
    }

    static class Locked extends Part
    {
        Locked() { super(null); }
    }

    static final PropertyUtil.IProp<Part, String> COLOR = new PropertyUtil.AProp<Part, String>(Part.class)
    {
        @Override public void set(Part obj, String value) { obj.d_color = value; }
        // Locked parts report NOT_SUPPORTED instead of their null colour.
        @Override public Object get(Part obj) { return obj instanceof Locked ? PropertyUtil.NOT_SUPPORTED : obj.d_color; }
    };

    @Test
    void commonValueOfASelection()
    {
        Part red = new Part("red"), red2 = new Part("red"), blue = new Part("blue");
        // The string and the Locked part are skipped, and the two reds agree.
        assertEquals("red", PropertyUtil.getProperty(COLOR, List.of(red, "not a part", new Locked(), red2)));
        assertSame(PropertyUtil.NON_UNIFORM, PropertyUtil.getProperty(COLOR, List.of(red, blue)));
        assertSame(PropertyUtil.NOT_SUPPORTED, PropertyUtil.getProperty(COLOR, List.of("a", new Locked())));
        // When no object supports the property, even in an empty list, the result is
        // NOT_SUPPORTED.
        assertSame(PropertyUtil.NOT_SUPPORTED, PropertyUtil.getProperty(COLOR, List.of()));
        // A shared null comes back as null, distinct from both markers.
        assertEquals(null, PropertyUtil.getProperty(COLOR, List.of(new Part(null))));
    }

    @Test
    void setChangesOnlyObjectsOfTheType()
    {
        Part red = new Part("red"), blue = new Part("blue");
        StringBuilder other = new StringBuilder("x");
        // The StringBuilder is not a Part, so it is left unchanged.
        PropertyUtil.setProperty(COLOR, "green", List.of(red, other, blue));
        assertEquals("green", red.d_color);
        assertEquals("green", blue.d_color);
        assertEquals("x", other.toString());
        assertEquals("green", PropertyUtil.getProperty(COLOR, List.of(red, blue)));
    }
}
