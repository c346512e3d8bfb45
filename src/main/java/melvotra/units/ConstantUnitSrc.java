package melvotra.units;

import javax.measure.unit.Unit;

/**
 * A unit source that always gives the same unit.
 */
public class ConstantUnitSrc implements IUnitSrc
{
    private final Unit<?> d_unit;

    public ConstantUnitSrc(Unit<?> unit)
    {
        d_unit = unit;
    }

    @Override
    public Unit<?> getUnit()
    {
        // Returns the unit given to the constructor, null included.
        return d_unit;
    }
}
