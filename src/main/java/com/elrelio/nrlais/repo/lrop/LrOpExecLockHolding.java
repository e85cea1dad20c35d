/*
 * Runs a manual lock-holding operation: the holding named by op.holdingUID is locked and
 * transferred to the transaction schema under the transaction's UID, on the caller's connection.
 * The holding UID is returned as the result.
 */
package com.elrelio.nrlais.repo.lrop;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.ManualTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;
import com.elrelio.nrlais.repo.ManualLRManipulatorFacade;

import java.sql.Connection;

public class LrOpExecLockHolding implements ManualLRManipulatorFacade.LROPExecutor<ManualTransactionData.LrOpLockHolding> {

    @Override
    public Object doOperation(UserSession session, Connection con, LATransaction tran, ManualTransactionData.LrOpLockHolding op) throws Exception {
        LRManipulator lrm = new LRManipulator(session);

        lrm.lockHoldingAndTransferToTransactionSchema(con, tran.transactionUID, op.holdingUID);

        return op.holdingUID;
    }

    
}
