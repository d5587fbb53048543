/*
 * Stand-in for the card terminal (a device): plays the terminal's side of Concert V2 on a tty, one
 * end of a socat pty pair whose other end the register opens. Accepts any amount above zero,
 * refuses a zero amount. Run: java stubs/ConcertTerminal.java <tty>
 */
import java.io.IOException;
import java.io.RandomAccessFile;

public class ConcertTerminal {

	private static final int ENQ = 0x05, ACK = 0x06, NAK = 0x15, STX = 0x02, ETX = 0x03, EOT = 0x04;

	public static void main(String[] args) throws IOException {
		try (RandomAccessFile tty = new RandomAccessFile(args[0], "rw")) {
			System.out.println("Terminal Concert à l'écoute sur " + args[0]);
			while (true) {
				if (tty.read() != ENQ) {
					continue;
				}
				tty.write(ACK);
				String request = null;
				for (int b = tty.read(); b == STX; b = tty.read()) {
					request = readFrame(tty);
					tty.write((request == null) ? NAK : ACK);
				}
				if (request == null) {
					continue;
				}
				String amount = request.substring(2, 10);
				System.out.println("Requête " + request + " : type " + request.charAt(12) + ", montant " + amount);
				String status = (Long.parseLong(amount) > 0) ? "0" : "7";
				String answer = request.substring(0, 2) + status + amount + request.charAt(11) + request.substring(13, 26);
				tty.write(ENQ);
				if (tty.read() == ACK) {
					tty.write(STX);
					tty.writeBytes(answer);
					tty.write(ETX);
					tty.write(lrc(answer));
					// The register's ACK or NAK is ignored, so a refused answer is never resent,
					// unlike a Concert terminal, which repeats the frame after NAK.
					tty.read();
					tty.write(EOT);
				}
			}
		}
	}

	/** @return the message between STX and ETX, or null when its LRC is wrong */
	private static String readFrame(RandomAccessFile tty) throws IOException {
		StringBuilder message = new StringBuilder();
		for (int b = tty.read(); b != ETX; b = tty.read()) {
			message.append((char) b);
		}
		return (tty.read() == lrc(message.toString())) ? message.toString() : null;
	}

	private static int lrc(String message) {
		int lrc = ETX;
		for (char c : message.toCharArray()) {
			lrc ^= c;
		}
		return lrc;
	}
}
