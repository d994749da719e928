/*
 * Thrown when a command or transfer is started while another is still under way.
 */
package smx.ftp;

/**
 * Another command, transfer or abort is still under way.
 */
public class FtpBusyException extends FtpException {
}
