package com.elrelio.nrlais.tran;

/**
 * Divorce splits the holding between the spouses, as a split does.
 */
public class DivorceTransactionHandler extends SplitTransactionHandler {
}
