/*
 * Exercises TeciProps, a Properties store that is read and written through typed keys. The tests
 * set values of each supported type and read them back, both by key and by name. They check that
 * text which cannot be parsed yields the caller's default and is logged. They also cover enum
 * lookup, defined and removed keys, subset comparison, and skipping a unit value equal to its
 * default.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet.Prop;

class TypedPropertiesTest
{
    enum Shade { LIGHT, DARK }

    @Test
    void typedValuesRoundTripAsText()
    {
        TeciProps props = new TeciProps();
        TypedProp<Boolean> flag = new TypedProp<>("flag", false);
        TypedProp<Integer> count = new TypedProp<>("count", 1);
        TypedProp<Long> big = new TypedProp<>("big", 0L);
        TypedProp<Float> ratio = new TypedProp<>("ratio", 0f);
        TypedProp<Double> size = new TypedProp<>("size", 0.0);
        // Built from a class instead of a value, this key carries no default, as the null enum
        // result further down relies on.
        TypedProp<String> name = new TypedProp<>("name", String.class);
        TypedProp<UnitDouble> len = new TypedProp<>("len", UnitDouble.class);

        props.set(flag, true);
        props.set(count, 42);
        // 2^40 lies past the int range, so this checks the long is not cut down on its way through
        // text.
        props.set(big, 1L << 40);
        props.set(ratio, 0.25f);
        // A value this small checks that exponent notation survives the round trip through text.
        props.set(size, 1.5e-7);
        props.set(name, "box");
        props.set(len, new UnitDouble(2.5, NonSI.FOOT));

        // Typed values are kept in their text form, so plain getProperty can read them.
        assertEquals("42", props.getProperty("count"));
        assertTrue(props.getBoolean(flag));
        assertEquals(42, props.getInt(count));
        assertEquals(1L << 40, props.getLong(big));
        assertEquals(0.25f, props.getFloat(ratio));
        assertEquals(1.5e-7, props.getDouble(size));
        assertEquals("box", props.getString(name));
        assertEquals(2.5, props.getUnitDouble(len).value);
        // The by-name reader returns the stored unit as well; the null default is not used because
        // len is set.
        assertEquals(NonSI.FOOT, props.getUnitDouble("len", null).unit);
        assertEquals(42, props.getInt("count", 7));
        // An absent key returns the supplied default, here 7.
        assertEquals(7, props.getInt("other", 7));
        assertTrue(props.getBoolean("flag", false));
        assertEquals(0.25f, props.getFloat("ratio", 0f));
        assertEquals(1.5e-7, props.getDouble("size", 0));
        assertEquals(1L << 40, props.getLong("big", 0));
        assertEquals("box", props.getString("name", "x"));
    }

    @Test
    void unparsableTextGivesTheDefaultAndIsLogged()
    {
        List<LogRecord> logged = new ArrayList<>();
        // Records are captured from the logger named after TeciProps' simple class name.
        Logger logger = Logger.getLogger(TeciProps.class.getSimpleName());
        Handler handler = new Handler()
        {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        // Parent handlers are switched off so the expected warnings do not reach the console.
        logger.setUseParentHandlers(false);
        try
        {
            TeciProps props = new TeciProps();
            props.setProperty("count", "many");
            props.setProperty("flag", "maybe");
            // There are three unreadable values: a number, a boolean and a unit value.
            props.setProperty("len", "3 parsecs of nothing");
            assertEquals(5, props.getInt(new TypedProp<>("count", 5)));
            // The expected result is the default true, so unrecognized text is not read as false.
            assertTrue(props.getBoolean("flag", true));
            UnitDouble metre = new UnitDouble(1, SI.METER);
            // assertSame requires the very default object to come back.
            assertSame(metre, props.getUnitDouble("len", metre));
            // There is one record for each failed lookup above.
            assertEquals(3, logged.size());
            // The failed integer parse is the first record logged, and it carries the parse
            // exception.
            assertTrue(logged.get(0).getThrown() instanceof NumberFormatException);
        }
        finally
        {
            // Restoring the shared logger keeps other tests' output normal.
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }

    @Test
    void enumsFallBackToTheirDefault()
    {
        TeciProps props = new TeciProps();
        // The default is the constant's name, and it is used while the key is unset.
        TypedProp<String> shade = new TypedProp<>("shade", Shade.LIGHT.name());
        assertEquals(Shade.LIGHT, props.getEnum(shade, Shade.class));
        props.set(shade, "DARK");
        assertEquals(Shade.DARK, props.getEnum(shade, Shade.class));
        // GREY names no Shade constant, so the lookup falls back to the key's default, LIGHT.
        props.set(shade, "GREY");
        assertEquals(Shade.LIGHT, props.getEnum(shade, Shade.class));
        // With neither a stored value nor a default, the result is null.
        assertNull(props.getEnum(new TypedProp<>("none", String.class), Shade.class));
    }

    @Test
    void definedRemovedAndPartialEquals()
    {
        TeciProps props = new TeciProps();
        TypedProp<Integer> count = new TypedProp<>("count", 3);
        assertFalse(props.isDefined(count));
        // get yields the default without storing it, so the key stays undefined.
        assertEquals(3, props.get(count));
        props.set(count, 4);
        assertTrue(props.isDefined(count));
        props.remove(count);
        assertFalse(props.isDefined(count));
        // After removal, reads fall back to the default, 3.
        assertEquals(3, props.getInt(count));

        // A plain IPropertySet.Prop is accepted by set too, and it is also stored as text.
        Prop<Integer> plain = new Prop<>("plain", 0);
        props.set(plain, 12);
        assertEquals("12", props.getProperty("plain"));

        Properties sub = new Properties();
        sub.setProperty("plain", "12");
        // partialEquals holds when every key of the argument has the same text here.
        assertTrue(props.partialEquals(sub));
        props.setProperty("other", "x");
        // Keys present only in props are ignored.
        assertTrue(props.partialEquals(sub));
        sub.setProperty("other", "y");
        assertFalse(props.partialEquals(sub));
        // Setting null removes the key.
        props.set(plain, null);
        assertFalse(props.isDefined(plain));
    }

    @Test
    void unitValueAtItsDefaultIsNotStored()
    {
        TeciProps props = new TeciProps();
        TypedProp<UnitDouble> len = new TypedProp<>("len", new UnitDouble(1.0, SI.METER));
        props.set(len, new UnitDouble(2.0, SI.METER));
        // This value equals the default, so the earlier 2.0 m is dropped rather than the new value
        // being stored.
        props.setIfNotDefault(len, new UnitDouble(1.0, SI.METER));
        assertFalse(props.isDefined(len));
        // 1.0 ft has the same number but another unit, so it differs from the default and is
        // stored.
        props.setIfNotDefault(len, new UnitDouble(1.0, NonSI.FOOT));
        assertTrue(props.isDefined(len));
    }
}
