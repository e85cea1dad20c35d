/*
 * Saves the death, claim, court, will and certificate documents with holder beneficiaries and
 * beneficiaries on every save. On registration it locks the deceased's holding, then either leaves
 * it for manual editing or, for each partition, checks the parcel and gives it holder rights built
 * from its shares. beneficiary turns one share into a PartyItem by matching it against the
 * beneficiaries. The transaction is finished once after all partitions.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.InheritanceTransactionData;
import com.elrelio.nrlais.model.tran.Partition;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.model.tran.PartyParcelShare;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Inheritance with or without will: each partition's parcel goes to the parties of its shares,
 * beneficiaries (new parties, or existing ones by existingPartyUID) with their share.
 */
public class InheritanceTransactionHandler extends TransactionHandlerBase implements TransactionHandler {
    @Override
    public void saveTransaction(UserSession session, Connection con, LATransaction tran, boolean register) throws Exception {
        InheritanceTransactionData data = (InheritanceTransactionData) tran.data;
        saveDocuments(session, con, tran, new SourceDocument[]{data.proofOfDeath, data.claimResolutionDocument, data.courtDocument,
            data.willDocument, data.landHoldingCertifcateDocument}, data.holderBeneficiaries, data.beneficiaries);
        if (!register) {
            return;
        }
        LRManipulator lrm = new LRManipulator(session);
        // The holding is locked before the manual check, so it is locked in both modes.
        lrm.lrStartTransaction(con, tran, data.holdingUID);
        if (data.manipulateManually) {
            lockExistingPartySourceHoldingForManualMainpulation(session, con, tran.transactionUID, data.beneficiaries);
            return;
        }
        // This check applies only in automatic mode and runs after the holding is locked.
        if (data.beneficiaries.isEmpty() || data.partitions.isEmpty()) {
            throw new IllegalArgumentException("No beneficiary given");
        }
        GetLADM tx = new GetLADM(session, "nrlais_transaction");
        for (Partition p : data.partitions) {
            // Each partition's parcel must belong to the holding in the working copies, or
            // registration fails.
            assertInHolding(tx, con, data.holdingUID, p.parcelUID);
            List<PartyItem> heirs = new ArrayList<>();
            // One heir is made per share. A partition with no shares gives the parcel an empty
            // holder list.
            for (PartyParcelShare sh : p.shares) {
                heirs.add(beneficiary(data, sh));
            }
            lrm.lrSetParcelHolders(con, tran, p.parcelUID, holderRights(heirs));
        }
        lrm.finishTransaction(con, tran);
    }

    /**
     * The beneficiary the share names, with the share.
     */
    static PartyItem beneficiary(InheritanceTransactionData data, PartyParcelShare sh) {
        // A share matches a beneficiary by existingPartyUID for an existing party or by
        // party.partyUID for a new one. The first match wins.
        for (PartyItem b : data.beneficiaries) {
            if (sh.partyUID.equals(b.existingPartyUID) || (b.party != null && sh.partyUID.equals(b.party.partyUID))) {
                // A new item is built so that the beneficiary's own share stays untouched. A
                // beneficiary named in several partitions thus gets each partition's share, for
                // example 1/2 of one parcel and 1/3 of another.
                PartyItem ret = new PartyItem();
                ret.existingPartyUID = b.existingPartyUID;
                ret.party = b.party;
                ret.share = sh.share;
                return ret;
            }
        }
        // A share naming no beneficiary fails the whole registration.
        throw new IllegalArgumentException("Share for a party that is not a beneficiary:" + sh.partyUID);
    }
}
