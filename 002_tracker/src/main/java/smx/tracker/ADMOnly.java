/*
 * Distance mode in which the absolute distance meter alone measures distance.
 */
package smx.tracker;

public class ADMOnly extends DistanceMode {
}
