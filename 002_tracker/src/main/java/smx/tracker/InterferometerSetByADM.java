/*
 * Distance mode in which the interferometer measures distance after the absolute distance meter
 * has set it.
 */
package smx.tracker;

public class InterferometerSetByADM extends DistanceMode {
}
