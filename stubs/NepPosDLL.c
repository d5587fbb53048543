/*
 * Stand-in for the vendor's native Nepting library (outside code that can't be had): exports what
 * NeptingTPEInterface maps, prints what it receives and answers with TPECBNepting's codes: 6 a
 * missing parameter, 7 a wrong format, 12 a currency other than euro.
 */
#include <stdio.h>
#include <string.h>

#define TEXT(s) ((s) ? (s) : "(null)")

static int missing(const char *s) {
	return s == NULL || *s == '\0';
}

int doLogin(const char *serveur, const char *login, const char *motDePasse, const char *nomRestaurant,
		const char *magasinId, const char *caisseId) {
	printf("doLogin serveur=%s login=%s restaurant=%s magasin=%s caisse=%s\n",
			TEXT(serveur), TEXT(login), TEXT(nomRestaurant), TEXT(magasinId), TEXT(caisseId));
	fflush(stdout);
	return (missing(serveur) || missing(magasinId) || missing(caisseId)) ? 6 : 0;
}

int doTransaction(const char *serveur, const char *type, const char *montantCentimes, const char *devise,
		const char *caisseId, const char *ticketNumero, const char *deviceId) {
	printf("doTransaction serveur=%s type=%s montant=%s devise=%s caisse=%s ticket=%s terminal=%s\n",
			TEXT(serveur), TEXT(type), TEXT(montantCentimes), TEXT(devise), TEXT(caisseId), TEXT(ticketNumero),
			TEXT(deviceId));
	fflush(stdout);
	if (missing(serveur) || missing(type) || missing(montantCentimes) || missing(devise) || missing(caisseId)
			|| missing(ticketNumero)) {
		return 6;
	}
	if (strspn(montantCentimes, "0123456789") != strlen(montantCentimes)
			|| (strcmp(type, "Debit") && strcmp(type, "Refund") && strcmp(type, "Reversal"))) {
		return 7;
	}
	return strcmp(devise, "978") ? 12 : 0;
}

int doPing(const char *serveur) {
	printf("doPing serveur=%s\n", TEXT(serveur));
	fflush(stdout);
	return missing(serveur) ? 6 : 0;
}
