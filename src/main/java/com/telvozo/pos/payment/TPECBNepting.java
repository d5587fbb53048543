/*
 * Drives a card payment terminal through a native library loaded with JNA, implementing TPECB for
 * debit, refund, reversal, ping and login. The getInstance methods hand out one shared object. The
 * native library and the error message table are static, and both are created on the first call to
 * getNeptingTPELibraryInstance, which each terminal call goes through. Amounts arrive as doubles
 * and are sent as whole cents in strings. Each result is an int code: zero means success, and
 * other codes are turned into French text by getErrorMassage once the library has been loaded.
 */
package com.telvozo.pos.payment;

import com.telvozo.pos.util.ProLogger;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.util.Date;
import java.util.HashMap;

public class TPECBNepting implements TPECB {

    /**
     * These defaults apply only when the no-argument getInstance builds the object; the
     * four-argument constructor overwrites all four except euroCode.
     */
    private String eftAdress = "192.168.0.220:8888";
    /**
     * Never overwritten by either constructor; it is sent as the currency argument of every
     * doTransaction call.
     */
    private String euroCode = "978";
    private String posNumber = "1";
    private String eftNumber = "1";

    private String user = null;
    private String password = null;
    private String url = null;
    /**
     * doLogin sends this in the magasinId slot of the native login.
     */
    private String merchantCode = "10002";

    /**
     * Each of these three constants is sent verbatim as the type argument of doTransaction.
     */
    public static final String TRANSACTION_DEBIT = "Debit";
    public static final String TRANSACTION_REFUND = "Refund";
    public static final String TRANSACTION_REVERSAL = "Reversal";

    /**
     * Shared by all instances and filled together with the error messages on the first library
     * call.
     */
    private static NeptingTPEInterface INSTANCE = null;
    private static HashMap<Integer, String> ERRORS_MSG = null;

    /**
     * getNeptingTPELibraryInstance picks one of these two paths by the JVM's bitness as reported
     * by Platform.is64Bit.
     */
    private final String NepPosDLL64 = "/dll/NepPosDLL64.dll";
    private final String NepPosDLL32 = "/dll/NepPosDLL32.dll";

    private static TPECBNepting INSTANCETPECBNepting;

    /**
     * The arguments are used only when the shared object does not exist yet; once either
     * getInstance has run, later arguments are ignored and the existing object is returned.
     */
    public static TPECBNepting getInstance(String eftAdress, String posNumber, String eftNumber, String merchantCode) {
        if (INSTANCETPECBNepting == null) {
            INSTANCETPECBNepting = new TPECBNepting(eftAdress, posNumber, eftNumber, merchantCode);
        }
        return INSTANCETPECBNepting;
    }

    public static TPECBNepting getInstance() {
        if (INSTANCETPECBNepting == null) {
            INSTANCETPECBNepting = new TPECBNepting();
        }
        return INSTANCETPECBNepting;
    }

    private TPECBNepting() {
    }

    private TPECBNepting(String eftAdress, String posNumber, String eftNumber, String merchantCode) {
        this.eftAdress = eftAdress;
        this.posNumber = posNumber;
        this.eftNumber = eftNumber;
        this.merchantCode = merchantCode;
    }

    /* logs in, then sends the debit transaction
	 * @see com.telvozo.pos.payment.TPECB#doDebit(double)
     */
    @Override
    public int doDebit(double amount) {
        // The login result is only logged; the debit is sent whatever login returns.
        ProLogger.log("________doLogin : ", doLogin());
        // Converts to whole cents as a decimal string, rounding half up, so 9.99 becomes "999" and
        // 12.5 becomes "1250".
        String amountCentieme = Math.round(amount * 100) + "";
        // The current time in milliseconds since the epoch, as a decimal string, serves as the
        // ticket number for this transaction.
        String transactionId = (new Date().getTime()) + "";
        // Argument order follows the native signature: eftAdress as serveur, posNumber as
        // caisseId, transactionId as ticketNumero and eftNumber as deviceId.
        return getNeptingTPELibraryInstance().doTransaction(this.eftAdress, TRANSACTION_DEBIT, amountCentieme, this.euroCode, this.posNumber, transactionId, this.eftNumber);
    }

    @Override
    public int doRefund(double amount) {
        String amountCentieme = Math.round(amount * 100) + "";
        String transactionId = (new Date().getTime()) + "";
        return getNeptingTPELibraryInstance().doTransaction(this.eftAdress, TRANSACTION_REFUND, amountCentieme, this.euroCode, this.posNumber, transactionId, this.eftNumber);
    }

    @Override
    public int doCancel(double amount, String transactionId) {
        String amountCentieme = Math.round(amount * 100) + "";
        // The caller's transaction id is passed instead of a fresh timestamp.
        return getNeptingTPELibraryInstance().doTransaction(this.eftAdress, TRANSACTION_REVERSAL, amountCentieme, this.euroCode, this.posNumber, transactionId, this.eftNumber);
    }

    @Override
    public int doPing() {
        // Allocates native memory of (length + 1) times the platform wide-char size, room for the
        // address plus a terminator; a 17-character address with 2-byte wide chars gets 36 bytes.
        Pointer p = new Memory((eftAdress.length() + 1) * Native.WCHAR_SIZE);
        // Copies the address into the buffer at offset 0, because the native ping takes a pointer
        // rather than a Java String.
        p.setString(0, eftAdress);
        System.out.println("eftAdress " + eftAdress);
        return getNeptingTPELibraryInstance().doPing(p);
    }

    /**
     * Public so doDebit can call it before each debit; merchantCode and posNumber fill the store
     * and till slots.
     */
    public int doLogin() {
        // Login name, password and restaurant name are sent as null.
        return getNeptingTPELibraryInstance().doLogin(this.eftAdress, null, null, null, this.merchantCode, this.posNumber);
    }

    @Override
    public String getErrorMassage(int errorCode) {
        // Throws NullPointerException if called before any library call, since the map is built
        // there.
        String retour = ERRORS_MSG.get(errorCode);
        // Codes missing from the map, including 0, get this fallback; for example, code 2 has no
        // entry.
        if (retour == null) {
            retour = "Erreur non définit";
        }
        return retour;
    }

    /**
     * Loads the native Nepting library, found as a classpath resource, and fills the error
     * messages on first use.
     *
     * @return the loaded library
     */
    private NeptingTPEInterface getNeptingTPELibraryInstance() {
        // The first call loads the library and builds the message table; later calls return the
        // same static library whichever instance asks.
        if (INSTANCE == null) {
            INSTANCE = Native.loadLibrary(
                    (Platform.is64Bit() ? this.NepPosDLL64 : this.NepPosDLL32), NeptingTPEInterface.class);
            // The map is built only inside this branch, so it exists exactly when INSTANCE is
            // non-null.
            ERRORS_MSG = new HashMap<>();
            ERRORS_MSG.put(1, "Pas de résultat");
            ERRORS_MSG.put(3, "L'opération a été refusée par le serveur");
            ERRORS_MSG.put(4, "Erreur technique");
            ERRORS_MSG.put(5, "Erreur grave");
            ERRORS_MSG.put(6, "Un paramètre non optionnel est manquant");
            ERRORS_MSG.put(7, "Le format de la requête est incorrect");
            ERRORS_MSG.put(8, "L'opération n'a pas aboutie mais des informations ont été modifiées en base");
            ERRORS_MSG.put(9, "Un nouveau login est nécessaire avant de répéter l'opération");
            ERRORS_MSG.put(12, "La devise n'est pas supportée par le contrat");
            ERRORS_MSG.put(13, "Information contextuelle incorrecte");
            ERRORS_MSG.put(14, "Transaction non permise");
            ERRORS_MSG.put(15, "Longueur du PAN incorrecte");
            ERRORS_MSG.put(16, "Longueur de la clé de Luhn incorrecte");
            ERRORS_MSG.put(17, "Date de fin de validité expirée");
            ERRORS_MSG.put(18, "BIN interdit");
            ERRORS_MSG.put(19, "BIN refusé");
            ERRORS_MSG.put(20, "Carte interdite");
            ERRORS_MSG.put(21, "Carte refusé");
            ERRORS_MSG.put(22, "Incident d'autorisation");
            ERRORS_MSG.put(23, "Refus d'autorisation");
            ERRORS_MSG.put(24, "Carte interdite suite à autorisation");
            ERRORS_MSG.put(25, "Montant trop élevé");
            ERRORS_MSG.put(26, "Montant trop faible");
            ERRORS_MSG.put(27, "Transaction à annuler non trouvée");
            ERRORS_MSG.put(28, "Transaction à annuler déjà annulée");
            ERRORS_MSG.put(29, "Date de validité non atteinte");
            ERRORS_MSG.put(30, "Abandon");
            ERRORS_MSG.put(31, "Abandon caisse");
            ERRORS_MSG.put(32, "Cryptogramme invalide");
            ERRORS_MSG.put(33, "Carte arrachée");
            ERRORS_MSG.put(34, "Transaction dégradée");
            ERRORS_MSG.put(35, "Carte étrangère");
            ERRORS_MSG.put(36, "AID inconnu");
            ERRORS_MSG.put(37, "Date requise après la date de fin validité");
            ERRORS_MSG.put(38, "BIN inconnu");
            ERRORS_MSG.put(60, "Mot de passe ou nom d'utilisateur incorrect");
            ERRORS_MSG.put(61, "Compte bloqué");
            ERRORS_MSG.put(62, "Jeton temporaire expiré");
            ERRORS_MSG.put(63, "Erreur technique d'authentification");
            ERRORS_MSG.put(64, "Compte commerçant inconnu");
            ERRORS_MSG.put(65, "Niveau de privilège requis insuffisant");
            ERRORS_MSG.put(66, "La date de validité du mot de passe a expiré");
            ERRORS_MSG.put(70, "Terminal inconnu");
            ERRORS_MSG.put(71, "Modèle de terminal inconnu");
            ERRORS_MSG.put(72, "Terminal inactif");
            ERRORS_MSG.put(80, "Ilot inconnu");
            ERRORS_MSG.put(81, "Ilot non renseigné");
            ERRORS_MSG.put(90, "Clé cryptographique inconnue");
            ERRORS_MSG.put(91, "Problème d'intégrité de message entre le terminal et le serveur");
            ERRORS_MSG.put(101, "Objet existant déjà dans le système");
            ERRORS_MSG.put(102, "Opération demandée interdite");
            ERRORS_MSG.put(103, "Activation de contrat en échec");
            ERRORS_MSG.put(104, "Pas de réponse dans le délai impartis");
            ERRORS_MSG.put(105, "Echec de connexion au terminal");
            ERRORS_MSG.put(106, "Echec de dialogue avec le terminal");
            ERRORS_MSG.put(107, "Transaction déjà en cours");
            ERRORS_MSG.put(108, "Echec de connexion au serveur Nepting");
            ERRORS_MSG.put(109, "Dossier non trouvé");
            ERRORS_MSG.put(110, "Dossier non clôturé");
            ERRORS_MSG.put(111, "Pas de réponse dans le délai impartis lors de l’enregistrement de la transaction");
            ERRORS_MSG.put(112, "Prérequis mode dégradé non atteint");
            ERRORS_MSG.put(113, "Identifiant de transaction invalide");
        }
        return INSTANCE;
    }

    @Override
    public boolean isTransactionSuccessed(int result) {
        // Only 0 counts as success; every other code, listed in the message map or not, is a
        // failure.
        return (result == 0);
    }
}
