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
        int split = trimmed.indexOf(' ');
        if (split < 0) throw new IllegalArgumentException("no unit: " + text);
        return new UnitDouble(Double.parseDouble(trimmed.substring(0, split)), Unit.valueOf(trimmed.substring(split + 1).trim()));
    }

    @Override
    public String toString()
    {
        return value + " " + unit;
    }
}
