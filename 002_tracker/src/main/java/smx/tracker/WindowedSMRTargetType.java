/*
 * A target type whose diameter must lie in a narrow fixed range, and which reports a fixed
 * negative radius offset for two distance modes only.
 */
package smx.tracker;

public class WindowedSMRTargetType extends TargetType {
    private double targetDiameter;
    private int targetType;
    private static final int TARGET_3_2 = 0;

    private static final double TARGET_3_2_OFFSET = -886e-6;

    /**
     * Constructs a WindowedSMRTargetType with a 1.5" diameter
     * @param diameter Diameter of the target (about 1.5")
     */
    public WindowedSMRTargetType(double diameter) {
        // Written as a negated range test so NaN is also rejected, since every comparison with NaN
        // is false.
        if (!(diameter >= 0.038 && diameter <= 0.0382)) {
            throw new IllegalArgumentException();
        }
        targetDiameter = diameter;
        targetType = TARGET_3_2;
    }

    @Override
    public double getDiameter() {
        return targetDiameter;
    }

    @Override
    public double getRadiusOffset(DistanceMode mode) {
        // Any other distance mode, or another target type, falls through to an offset of 0.
        if (mode instanceof InterferometerSetByADM || mode instanceof ADMOnly) {
            if (targetType == TARGET_3_2) {
                return TARGET_3_2_OFFSET;
            }
        }
        return 0;
    }
}
