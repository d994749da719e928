/*
 * Tests of WindowedSMRTargetType's diameter range and radius offsets.
 */
package smx.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WindowedSMRTargetTypeTest {
    @Test
    public void keepsDiameterInsideRangeAndRefusesOthers() {
        // Both ends of the range, 0.038 and 0.0382, are accepted as given.
        assertEquals(0.038, new WindowedSMRTargetType(0.038).getDiameter(), 0);
        assertEquals(0.0382, new WindowedSMRTargetType(0.0382).getDiameter(), 0);
        // Values just outside each end are refused, and so is NaN.
        for (double bad : new double[] {0.0379, 0.0383, Double.NaN}) {
            try {
                new WindowedSMRTargetType(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void radiusOffsetOnlyForADMModes() {
        TargetType target = new WindowedSMRTargetType(0.0381);
        // Both ADM modes get the same offset, -886e-6 metres.
        assertEquals(-886e-6, target.getRadiusOffset(new InterferometerSetByADM()), 0);
        assertEquals(-886e-6, target.getRadiusOffset(new ADMOnly()), 0);
        // A mode of any other class gets no offset.
        assertEquals(0, target.getRadiusOffset(new DistanceMode() {}), 0);
    }
}
