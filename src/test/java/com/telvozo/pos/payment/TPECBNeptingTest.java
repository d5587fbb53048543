package com.telvozo.pos.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TPECBNeptingTest {

	@Test
	public void jobsThroughTheLibraryStandIn() {
		TPECB tpe = TPECbFactory.getTPEInstance("Nepting", "127.0.0.1:8888", "10002", "2", "1");
		// The stand-in refuses an amount that is not whole centimes with code 7.
		assertTrue(tpe.isTransactionSuccessed(tpe.doDebit(0.29)));
		assertEquals(0, tpe.doRefund(12.5));
		assertEquals(0, tpe.doCancel(0.29, "1234"));
		assertEquals(0, tpe.doPing());

		// A null transaction id on a cancel must come back as code 6 with its missing-parameter
		// message.
		int cancel = tpe.doCancel(0.29, null);
		assertEquals(6, cancel);
		assertEquals("Un paramètre non optionnel est manquant", tpe.getErrorMassage(cancel));
	}
}
