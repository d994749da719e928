/*
 * Thrown to a thread waiting for a reply once another thread has aborted its command.
 */
package smx.ftp;

/**
 * The command was aborted before its reply arrived.
 */
public class FtpAbortedException extends FtpException {
}
