/*
 * Empty subclass of InheritanceTransactionData, set apart only by its type.
 */
package com.elrelio.nrlais.model.tran;

public class InheritanceWithWillTransactionData extends InheritanceTransactionData {
}
