/*
 * Runs a manual remove-holding operation: a new LRManipulator bound to the session deletes the
 * holding named by op.holdingUID within the given transaction, on the caller's connection. It
 * returns null because the operation has no result to report.
 */
package com.elrelio.nrlais.repo.lrop;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.ManualTransactionData;
import com.elrelio.nrlais.repo.LRManipulator;
import com.elrelio.nrlais.repo.ManualLRManipulatorFacade;

import java.sql.Connection;

public class LrOpExecDeleteHolding implements ManualLRManipulatorFacade.LROPExecutor<ManualTransactionData.LrOpRemoveHolding>{

    @Override
    public Object doOperation(UserSession session, Connection con, LATransaction tran, ManualTransactionData.LrOpRemoveHolding op) throws Exception {
        LRManipulator lrm = new LRManipulator(session);
        
        lrm.deleteHolding(con, tran, op.holdingUID);
        
        return null;
    }
    
    
    
}
