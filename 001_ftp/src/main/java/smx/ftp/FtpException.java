/*
 * Base of every failure that a public call of Ftp reports. The subclasses name the kind of
 * failure and carry no message; responseOnly catches this type to abort a command that failed on
 * the client's side before passing the failure on.
 */
package smx.ftp;

/**
 * Checked exception thrown by every public call of {@link Ftp}.
 */
public class FtpException extends Exception {
}
