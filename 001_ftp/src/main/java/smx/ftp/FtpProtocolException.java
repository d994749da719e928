/*
 * Thrown when the first token of a server reply is not a number.
 */
package smx.ftp;

/**
 * The server's reply could not be read as an FTP reply code.
 */
public class FtpProtocolException extends FtpException {
}
