/*
 * Type of the tracker's distance modes; target types pick their radius offset by the mode's
 * class.
 */
package smx.tracker;

public abstract class DistanceMode {
}
