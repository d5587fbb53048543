/*
 * Chooses the payment terminal implementation by protocol name: "Nepting" gets the Nepting
 * singleton, while "Concert" and any other name get the Concert one, built only from the address.
 */
package com.telvozo.pos.payment;

public class TPECbFactory {

	public static TPECB getTPEInstance(String protocol, String aderessOrPort, String codeMerchant,
			String posNumber, String eftNumber) {
		
		switch (protocol) {
			case "Concert" :
				return TPECBConcert.getInstance(aderessOrPort);
			case "Nepting" :
				return TPECBNepting.getInstance(aderessOrPort, posNumber, eftNumber, codeMerchant);
			default :
				return TPECBConcert.getInstance(aderessOrPort);
		
		}
	}
	
}
