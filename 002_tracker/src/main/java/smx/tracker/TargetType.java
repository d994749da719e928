/*
 * Base of the tracker's target types: each reports its diameter and the radius offset that a
 * distance mode applies to it.
 */
package smx.tracker;

public abstract class TargetType {
    /**
     * @return Diameter of the target in metres
     */
    public abstract double getDiameter();

    /**
     * @param mode Distance mode the tracker measures with
     * @return Offset in metres added to the target's radius in that mode
     */
    public abstract double getRadiusOffset(DistanceMode mode);
}
