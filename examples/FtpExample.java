/*
 * Short example of smx.ftp.Ftp: logs in to a tracker's FTP server, uploads a small text file,
 * downloads it again and prints its lines and every reply code, then disconnects.
 * Arguments: HOST USER PASS.
 */
import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class FtpExample {
	public static void main(String[] args) throws FtpException {
		final Ftp ftp = new Ftp();

		final int login = ftp.connect(args[0], args[1], args[2]);
		System.out.println("login: " + login);
		if (login != Ftp.USER_LOGGED_IN) {
			ftp.disconnect();
			return;
		}

		System.out.println("sendStart: " + ftp.sendStart("example.txt"));
		ftp.sendLine("Hello from the host");
		ftp.sendLine("Second line");
		System.out.println("sendEnd: " + ftp.sendEnd());

		System.out.println("receiveStart: " + ftp.receiveStart("example.txt"));
		for (String line; (line = ftp.receiveLine()) != null; ) {
			System.out.println("received: " + line);
		}
		System.out.println("receiveEnd: " + ftp.receiveEnd());

		ftp.disconnect();
		System.out.println("disconnected: " + ftp.getLastResponse());
	}
}
