/*
 * Thrown by connect when the object already holds a session.
 */
package smx.ftp;

/**
 * A session is already open; disconnect first.
 */
public class FtpAlreadyConnectedException extends FtpException {
}
