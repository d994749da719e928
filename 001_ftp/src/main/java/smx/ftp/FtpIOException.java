/*
 * Thrown when reading or writing a socket fails, and when the server's greeting is not 210.
 */
package smx.ftp;

/**
 * Communication with the server failed.
 */
public class FtpIOException extends FtpException {
}
