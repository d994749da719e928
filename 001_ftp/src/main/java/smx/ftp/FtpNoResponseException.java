/*
 * Thrown when no reply arrives in time, when the data stream ends early, and by getLastResponse
 * when no reply has been read since the last command.
 */
package smx.ftp;

/**
 * No reply arrived, or none is stored.
 */
public class FtpNoResponseException extends FtpException {
}
