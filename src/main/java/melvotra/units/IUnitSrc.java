package melvotra.units;

import javax.measure.unit.Unit;

/**
 * A source of a unit, e.g. the unit lengths are shown in.
 */
public interface IUnitSrc
{
    /** @return the unit */
    public Unit<?> getUnit();
}
