/*
 * Thrown when a data connection cannot be opened or used, when a transfer call finds no matching
 * transfer open, and when the server closes the control connection.
 */
package smx.ftp;

/**
 * A data connection failed or no matching transfer is open.
 */
public class FtpDataSocketException extends FtpException {
}
