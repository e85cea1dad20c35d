/*
 * Empty subclass of RestrictionTransactionData, set apart only by its type.
 */
package com.elrelio.nrlais.model.tran;

public class ServitudeTransactionData extends RestrictionTransactionData {
}
