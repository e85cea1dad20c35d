/*
 * Saves a restriction on a holding within a manual transaction. It starts the transaction for the
 * restriction's holding, adds or updates the restriction, then finishes the transaction.
 */
package com.elrelio.nrlais.repo.lrop;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.ManualTransactionData;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;
import com.elrelio.nrlais.repo.ManualLRManipulatorFacade;

import java.sql.Connection;

public class LrOpExecSaveRestriction implements ManualLRManipulatorFacade.LROPExecutor<ManualTransactionData.LrOpSaveRestriction> {

    @Override
    public Object doOperation(UserSession session, Connection con, LATransaction tran, ManualTransactionData.LrOpSaveRestriction op) throws Exception {
        LRManipulator lrm = new LRManipulator(session);

        lrm.lrStartTransaction(con, tran, op.restriction.holdingUID);
        
        // A null restrictionUID marks a new restriction; its party is loaded from the
        // nrlais_transaction schema and attached before the add.
        if(op.restriction.restrictionUID==null)
        {
            op.restriction.party = new GetLADM(session,"nrlais_transaction").getParty(con, op.restriction.partyUID, 0x3F);
            lrm.lrAddRestriction(con, tran, op.restriction.holdingUID,op.restriction.parcelUID, op.restriction);
            
        }
        else
        {
            lrm.lrUpdateRestriction(con, tran, op.restriction);
        }                
        
        // Reached only if the add or update did not throw, since an exception leaves the method
        // before this step.
        lrm.finishTransaction(con, tran, false);
        
        // Returned as held in the request object after the save.
        return op.restriction.restrictionUID;
    }

    
}
