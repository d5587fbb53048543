/*
 * Drives the Concert driver against a ConcertTerminal program joined by a socat pair of linked
 * pseudo-terminals. It checks debit, refund, cancel, ping and a refusal, then that a vanished
 * terminal fails fast. The test needs socat on the path and a java launcher able to run a source
 * file.
 */
package com.telvozo.pos.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class TPECBConcertTest {

	@Test(timeout = 60000)
	public void jobsOnTheTerminalStandIn() throws Exception {
		File folder = Files.createTempDirectory("concert").toFile();
		File caisse = new File(folder, "caisse");
		File terminal = new File(folder, "terminal");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + caisse, "pty,raw,echo=0,link=" + terminal).start();
		Process stub = null;
		try {
			// socat creates its links asynchronously, so the test polls until the terminal end
			// exists.
			while (!terminal.exists()) {
				Thread.sleep(50);
			}
			stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConcertTerminal.java", terminal.getPath())
					.redirectErrorStream(true).start();
			BufferedReader printed = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
			// The first printed line shows the terminal is listening before any job is sent.
			assertTrue(printed.readLine().startsWith("Terminal Concert"));

			TPECB tpe = TPECbFactory.getTPEInstance("Concert", caisse.getPath(), "10002", "1", "1");
			assertTrue(tpe.isTransactionSuccessed(tpe.doDebit(12.50)));
			assertTrue(printed.readLine().endsWith("type 0, montant 00001250"));
			// 0.29 times 100 is 28.999999999999996 in double arithmetic. Math.round in request
			// gives 29, so the field reads 00000029.
			assertEquals(0, tpe.doRefund(0.29));
			assertTrue(printed.readLine().endsWith("type 1, montant 00000029"));
			assertEquals(0, tpe.doCancel(3, "1234"));
			assertTrue(printed.readLine().endsWith("type 2, montant 00000300"));
			assertEquals(0, tpe.doPing());

			// The terminal is expected to refuse a zero amount with the status that maps to the
			// refusal message.
			int refused = tpe.doDebit(0);
			assertFalse(tpe.isTransactionSuccessed(refused));
			assertEquals("La transaction a été refusée par le terminal", tpe.getErrorMassage(refused));

			stub.destroy();
			stub.waitFor();
			long start = System.currentTimeMillis();
			// With nothing answering, the driver's ENQ gets no ACK within 2000 ms, giving
			// NO_ANSWER well inside the 10-second bound.
			assertFalse(tpe.isTransactionSuccessed(tpe.doDebit(1)));
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			if (stub != null) {
				stub.destroy();
			}
			socat.destroy();
		}
	}
}
