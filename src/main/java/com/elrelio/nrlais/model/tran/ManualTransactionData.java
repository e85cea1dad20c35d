package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;

/**
 * The operations that change a transaction's working copies by hand.
 */
public class ManualTransactionData {
    public static class LrOpLockHolding {
        public String holdingUID;
    }

    public static class LrOpRemoveHolding {
        public String holdingUID;
    }

    public static class LrOpSaveRestriction {
        public LADM.Restriction restriction;
    }
}
