/*
 * Contract each transaction kind implements: save a transaction, optionally registering it, read
 * back its stored data by UID, and react to a requested state change.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;

import java.sql.Connection;
import java.sql.SQLException;

public interface TransactionHandler {
	void saveTransaction(UserSession session, Connection con,LATransaction transaction, boolean registration)  throws Exception;
        LATransaction.TransactionData getData(UserSession session, Connection con,String transactionUID) throws SQLException;
        void filterStateChange(UserSession session, Connection con,String transactionUID,String targetState) throws SQLException;
}
