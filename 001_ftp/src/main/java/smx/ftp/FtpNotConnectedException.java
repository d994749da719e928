/*
 * Thrown by calls that need a session when connect has not run or disconnect has ended it.
 */
package smx.ftp;

/**
 * There is no connection to a server.
 */
public class FtpNotConnectedException extends FtpException {
}
