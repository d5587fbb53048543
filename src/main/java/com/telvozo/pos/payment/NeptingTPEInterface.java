/*
 * Declares the native functions a JNA-loaded payment terminal library exposes: transaction, login
 * and ping, each returning an int result code.
 */
package com.telvozo.pos.payment;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface NeptingTPEInterface extends Library {

    int doTransaction(String serveur, String type, String montantCentimes,
            String devise, String caisseId, String ticketNumero, String deviceId);

    int doLogin(String serveur, String login, String motDePasse, String nomRestaurant, String magasinId, String caisseId);

    int doPing(Pointer serveur);
}
