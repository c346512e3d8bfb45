package melvotra.units;

import java.io.Serializable;

import javax.measure.unit.Unit;

/**
 * A double value with its unit. Its text form is the value, a space and the unit's symbol, as {@link #valueOf(String)} reads it.
 */
public final class UnitDouble implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** the value */
    public final double value;
    /** the unit of the value */
    public final Unit<?> unit;

    public UnitDouble(double value, Unit<?> unit)
    {
        this.value = value;
        this.unit = unit;
    }

    /**
     * @param text the text form: a value, a space and a unit
     * @return the value it reads
     * @throws IllegalArgumentException if the text does not read as a value and a unit
     */
    public static UnitDouble valueOf(String text)
    {
        String trimmed = text.trim();
        // Splits at the first space, e.g. "2.5 m" reads value 2.5 and unit "m"; everything after
        // that space is the unit.
        int split = trimmed.indexOf(' ');
        // A bare number such as "2.5" has no unit and is rejected.
        if (split < 0) throw new IllegalArgumentException("no unit: " + text);
        // A bad number throws NumberFormatException, which is an IllegalArgumentException. Extra
        // spaces before the unit are trimmed.
        return new UnitDouble(Double.parseDouble(trimmed.substring(0, split)), Unit.valueOf(trimmed.substring(split + 1).trim()));
    }

    /**
     * @param value a value in fromUnit
     * @param fromUnit the unit of the value
     * @param toUnit the unit to convert to, of the same quantity
     * @return the value in toUnit
     * @throws javax.measure.converter.ConversionException if the units are of different quantities
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static double convert(double value, Unit<?> fromUnit, Unit<?> toUnit)
    {
        // The raw cast lets units of unknown quantities be converted; a mismatch shows only at run
        // time.
        return ((Unit) fromUnit).getConverterTo(toUnit).convert(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching hashCode. 2.0 m
        // and 200 cm are not equal, since their units differ.
        return obj instanceof UnitDouble && Double.compare(((UnitDouble) obj).value, value) == 0
            && ((UnitDouble) obj).unit.equals(unit);
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value) * 31 + unit.hashCode();
    }

    @Override
    public String toString()
    {
        // Uses Double's text form, e.g. 1.0E-5 for small values, which parseDouble reads back.
        return value + " " + unit;
    }
}
