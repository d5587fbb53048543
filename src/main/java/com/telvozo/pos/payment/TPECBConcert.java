package com.telvozo.pos.payment;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.HashMap;
import java.util.Locale;

/**
 * Card terminal speaking Concert V2 on a serial port; one shared instance whose port is fixed by
 * the first getInstance call.
 */
public class TPECBConcert implements TPECB {

    /**
     * Results of 0 and above are the status digit of the terminal's answer. Negative ones are
     * raised here.
     */
    public static final int ACCEPTED = 0;
    public static final int REFUSED = 7;
    public static final int PORT_ERROR = -1;
    public static final int NO_ANSWER = -2;
    public static final int FRAME_ERROR = -3;

    private static final int ENQ = 0x05, ACK = 0x06, NAK = 0x15, STX = 0x02, ETX = 0x03, EOT = 0x04;
    /**
     * Delays in milliseconds: 2 s for each protocol byte, 2 minutes for the customer to finish
     * with the card.
     */
    private static final int ANSWER_DELAY = 2000;
    private static final int CUSTOMER_DELAY = 120000;

    private static final HashMap<Integer, String> ERRORS_MSG = new HashMap<>();

    static {
        ERRORS_MSG.put(REFUSED, "La transaction a été refusée par le terminal");
        ERRORS_MSG.put(PORT_ERROR, "Impossible d'ouvrir le port du terminal");
        ERRORS_MSG.put(NO_ANSWER, "Le terminal ne répond pas");
        ERRORS_MSG.put(FRAME_ERROR, "Echec de dialogue avec le terminal");
    }

    /**
     * Lazily created and not synchronized. The first port given is kept for the life of the
     * program.
     */
    private static TPECBConcert INSTANCETPECBConcert;

    private final String port;

    public static TPECBConcert getInstance(String port) {
        if (INSTANCETPECBConcert == null) {
            // A later call with another port still gets this instance on the first port.
            INSTANCETPECBConcert = new TPECBConcert(port);
        }
        return INSTANCETPECBConcert;
    }

    private TPECBConcert(String port) {
        this.port = port;
    }

    @Override
    public int doDebit(double amount) {
        return exchange(request(amount, '0'));
    }

    @Override
    public int doRefund(double amount) {
        return exchange(request(amount, '1'));
    }

    /** Concert V2 has no field for the transaction id: the cancel names only the amount. */
    @Override
    public int doCancel(double amount, String transactionId) {
        return exchange(request(amount, '2'));
    }

    @Override
    public int doPing() {
        // A null request makes exchange do only the ENQ/ACK handshake and EOT, and read no answer.
        return exchange(null);
    }

    /**
     * The 34 characters request: register, centimes, answer flag, card mode, type, currency,
     * private data, delay, authorisation.
     */
    private static String request(double amount, char type) {
        // 12.50 gives Math.round(1250.0) = 1250, so "01" "00001250" "01" '0' "978", 10 spaces,
        // "A010B010": 34 characters. Rounding turns 0.29 * 100 = 28.999… into 29. Amounts must
        // stay under 1,000,000 euros, or the amount takes more than 8 digits and the length
        // changes.
        return String.format(Locale.ROOT, "01%08d01%c978%10sA010B010", Math.round(amount * 100), type, "");
    }

    /**
     * Sends the request, or only ENQ for a ping, and waits for the terminal's answer.
     */
    private synchronized int exchange(String request) {
        // Synchronized because the instance is shared: only one exchange uses the port at a time.
        SerialPort serial = open();
        if (serial == null) {
            return PORT_ERROR;
        }
        try {
            int result = send(serial, request);
            // The terminal's answer is read only after a request was accepted. A ping or a failed
            // send returns at once.
            return ((result == ACCEPTED) && (request != null)) ? receive(serial) : result;
        } finally {
            // The port is closed after every exchange, even on an exception, so the next exchange
            // can open it again.
            serial.closePort();
        }
    }

    private SerialPort open() {
        try {
            SerialPort serial = SerialPort.getCommPort(this.port);
            if (serial.openPort()) {
                // Set once open: a pseudo-terminal keeps 8 bits, and opening it again with 7 preset fails.
                serial.setComPortParameters(9600, 7, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
                return serial;
            }
        } catch (SerialPortInvalidPortException ex) {
            // No such port: PORT_ERROR.
        }
        return null;
    }

    private int send(SerialPort serial, String message) {
        write(serial, ENQ);
        // The terminal must answer ENQ with ACK within 2 s.
        if (read(serial, ANSWER_DELAY) != ACK) {
            return NO_ANSWER;
        }
        if (message == null) {
            write(serial, EOT);
            return ACCEPTED;
        }
        byte[] frame = new byte[message.length() + 3];
        frame[0] = STX;
        // The LRC is the XOR of every message byte and ETX. STX is left out. For the message "AB":
        // 0x41 ^ 0x42 ^ 0x03 = 0x00.
        int lrc = ETX;
        for (int i = 0; i < message.length(); i++) {
            // The cast keeps the low 8 bits. Requests are plain ASCII.
            frame[i + 1] = (byte) message.charAt(i);
            lrc ^= message.charAt(i);
        }
        frame[frame.length - 2] = ETX;
        frame[frame.length - 1] = (byte) lrc;
        int answer = NAK;
        // The frame is sent up to 3 times while the terminal answers NAK. Any other reply, or
        // silence, stops the loop.
        for (int tries = 0; (tries < 3) && (answer == NAK); tries++) {
            serial.writeBytes(frame, frame.length);
            answer = read(serial, ANSWER_DELAY);
        }
        // EOT ends the sending turn whatever the outcome.
        write(serial, EOT);
        return (answer == ACK) ? ACCEPTED : (answer == NAK) ? FRAME_ERROR : NO_ANSWER;
    }

    /**
     * Reads the 25 characters answer (register, status, amount, mode, currency, private data) and
     * returns its status digit.
     */
    private int receive(SerialPort serial) {
        // The terminal starts its answer only once the customer is done, so this wait allows up to
        // 2 minutes.
        if (read(serial, CUSTOMER_DELAY) != ENQ) {
            return NO_ANSWER;
        }
        write(serial, ACK);
        if (read(serial, ANSWER_DELAY) != STX) {
            return NO_ANSWER;
        }
        StringBuilder answer = new StringBuilder();
        int lrc = ETX;
        // ETX ends the message and, since lrc starts at ETX, is counted in it. A 2 s silence gives
        // NO_ANSWER.
        for (int b = read(serial, ANSWER_DELAY); b != ETX; b = read(serial, ANSWER_DELAY)) {
            if (b < 0) {
                return NO_ANSWER;
            }
            answer.append((char) b);
            lrc ^= b;
        }
        // The answer is valid only with a matching LRC and exactly 25 characters. ACK or NAK goes
        // back accordingly, and the next byte is read and discarded, even if none comes.
        boolean valid = (read(serial, ANSWER_DELAY) == lrc) && (answer.length() == 25);
        write(serial, valid ? ACK : NAK);
        read(serial, ANSWER_DELAY);
        // The status is the third character as a digit: '0' gives ACCEPTED, '7' gives REFUSED.
        return valid ? answer.charAt(2) - '0' : FRAME_ERROR;
    }

    private static void write(SerialPort serial, int b) {
        serial.writeBytes(new byte[]{(byte) b}, 1);
    }

    /** @return the next byte, or -1 when none came within the delay */
    private static int read(SerialPort serial, int delay) {
        // Semi-blocking: returns as soon as one byte arrives, or after delay ms with none.
        serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, delay, 0);
        byte[] b = new byte[1];
        // Keeps 7 bits, matching the 7 data bits set on the port. An eighth bit, where the link
        // passes one, is dropped.
        return (serial.readBytes(b, 1) == 1) ? (b[0] & 0x7F) : -1;
    }

    @Override
    public String getErrorMassage(int errorCode) {
        String retour = ERRORS_MSG.get(errorCode);
        // Any code without a text, including other status digits, gets this generic message.
        if (retour == null) {
            retour = "Erreur non définit";
        }
        return retour;
    }

    @Override
    public boolean isTransactionSuccessed(int result) {
        return (result == ACCEPTED);
    }
}
