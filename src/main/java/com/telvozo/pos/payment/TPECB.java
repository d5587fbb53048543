package com.telvozo.pos.payment;

/**
 * A card terminal driver; result codes are the driver's own.
 */
public interface TPECB {

    int doDebit(double amount);

    int doRefund(double amount);

    int doCancel(double amount, String transactionId);

    int doPing();

    /**
     * Text for a result that isTransactionSuccessed does not accept.
     */
    String getErrorMassage(int errorCode);

    boolean isTransactionSuccessed(int result);
}
