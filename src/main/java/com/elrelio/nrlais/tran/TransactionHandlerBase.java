/*
 * Helpers shared by transaction handlers, which work on two schemas. Land records are read from
 * nrlais_inventory, locked, and copied into the transaction, and later steps read the copies from
 * nrlais_transaction. transferParcels is the main path. It starts the transaction on the source
 * holding and finds or creates the target holding. It then checks each parcel against the source
 * and moves whole parcels, split parts or single rights, and finally finishes the transaction.
 * getData and filterStateChange supply default bodies for the TransactionHandler methods, and
 * filterStateChange accepts every change by doing nothing.
 */
package com.elrelio.nrlais.tran;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.model.tran.Applicant;
import com.elrelio.nrlais.model.tran.ParcelTransfer;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.repo.GetLADM;
import com.elrelio.nrlais.repo.LRManipulator;
import com.elrelio.nrlais.repo.TransactionFacade;
import com.elrelio.nrlais.util.ELRELIODateUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class TransactionHandlerBase {

  void transferLandRecordToTransaction(UserSession session, Connection con, String txuid,
      LADM rec) throws SQLException, IOException, Exception {
    LRManipulator man = new LRManipulator(session);
    // The lock names this record for txuid before the database copy runs, and the copy function is
    // given only the transaction UID.
    man.lockLandRecord(con, rec, txuid);
    String sql = "SELECT nrlais_tx_pkg.copy_inv2tx(?::uuid)";
    try (PreparedStatement p = con.prepareStatement(sql)) {
      p.setString(1, txuid);
      p.execute();
    }
  }

  public static boolean validDateRange(long dateFrom, long dateTo) {
    // The comparisons are strict. With dateFrom 10 and dateTo 20, the result is true at now 15 but
    // false at now 20.
    return (dateFrom < dateTo) && (ELRELIODateUtils.getNow() < dateTo);
  }

  public LATransaction.TransactionData getData(UserSession session, Connection con,String transactionUID) throws SQLException {
      // get transaction data
      PreparedStatement ps = con.prepareStatement("SELECT tx_data FROM nrlais_inventory.t_transaction_data where tx_uid=?::uuid");
      ps.setString(1, transactionUID);
      // The try-with-resources closes both the statement and the result set. When no row exists
      // for the transaction, the method returns null.
      try (ps; ResultSet rs = ps.executeQuery();) {
          if (rs.next()) {
              String json=rs.getString(1);
              // Parses the stored JSON as a whole transaction and keeps only its data part.
              return Startup.readTransaction(json).data;
          }
      }
      return null;
  }
  public void filterStateChange(UserSession session, Connection con,String transactionUID,String targetState) throws SQLException{
      
  }

  /**
   * Returns null when no party names an existing party. Otherwise the party list must match the
   * holders of that party's holding exactly, and the holding is copied into the transaction.
   */
  LADM.Holding lockExistingPartySourceHolding(UserSession session, Connection con,
      String txuid, List<PartyItem> parties)
      throws Exception {
    GetLADM repo = new GetLADM(session, "nrlais_inventory");
    LADM existingHolding = null;
    for (PartyItem theParty : parties) {
      if (theParty.existingPartyUID == null) {
        continue;
      }
      existingHolding = repo.getByParty(con, theParty.existingPartyUID, 63);
      if (existingHolding == null) {
        throw new IllegalArgumentException("Holding not found for the party");
      }
      // Only the first existing party decides the holding. The parties after it are checked
      // against that holding below.
      break;
    }
    if (existingHolding != null) {
      List<LADM.Right> holders = existingHolding.holding.getHolders();
      // For holders A and B, the list [A, new party] passes this count check but fails below,
      // because a new party has no existingPartyUID.
      if (parties.size() != holders.size()) {
        throw new IllegalArgumentException(
            "The recipient parties should be the same as the existing holding's holders");
      }
      for (PartyItem theParty : parties) {
        if (theParty.existingPartyUID == null) {
          throw new IllegalArgumentException(
              "The recipient parties should be the same as the existing holding's holders");
        }
        boolean inParty = false;
        for (LADM.Right r : holders) {
          if (r.partyUID.equals(theParty.existingPartyUID)) {
            inParty = true;
            break;
          }
        }
        if (!inParty) {
          throw new IllegalArgumentException(
              "The recipient parties should be the same as the existing holding's holders");
        }
      }
      transferLandRecordToTransaction(session, con, txuid, existingHolding);
      return existingHolding.holding;
    }
    return null;
  }

  /**
   * Copies the holding of every existing party into the transaction, without requiring the parties
   * to match its holders.
   */
  void lockExistingPartySourceHoldingForManualMainpulation(UserSession session, Connection con,
      String txuid, List<PartyItem> parties) throws Exception {
    GetLADM repo = new GetLADM(session, "nrlais_inventory");
    LADM existingHolding = null;
    HashSet<String> transfered = new HashSet<>();
    for (PartyItem party : parties) {
      if (party.existingPartyUID == null) {
        continue;
      }
      existingHolding = repo.getByParty(con, party.existingPartyUID, 63);
      if (existingHolding == null) {
        throw new IllegalArgumentException("Holding not found for the party");
      }
      // Two parties of the same holding would otherwise lock and copy it twice.
      if (transfered.contains(existingHolding.holding.holdingUID)) {
        continue;
      }
      transferLandRecordToTransaction(session, con, txuid, existingHolding);
      transfered.add(existingHolding.holding.holdingUID);
    }
  }

  /**
   * Saves the transaction's documents and the identity documents of the applicants and parties
   * listed.
   */
  void saveDocuments(UserSession session, Connection con, LATransaction tran, SourceDocument[] docs,
      List<?>... people) throws Exception {
    for (SourceDocument d : docs) {
      TransactionFacade.saveDocument(session, con, tran, d);
    }
    for (List<?> list : people) {
      for (Object o : list) {
        // Each item is treated as an Applicant or else as a PartyItem, so a list of any other type
        // fails with ClassCastException.
        TransactionFacade.saveDocument(session, con, tran,
            o instanceof Applicant ? ((Applicant) o).idDoc : ((PartyItem) o).idDoc);
      }
    }
  }

  /**
   * New holding rights for the parties: new ones, or existing ones named by existingPartyUID.
   */
  static List<LADM.Right> holderRights(List<PartyItem> parties) {
    // New parties get a null partyUID. A null share leaves the Right's own default in place.
    List<LADM.Right> ret = new ArrayList<>();
    for (PartyItem p : parties) {
      // Each call builds fresh Right objects, which is why callers call it again for every parcel.
      LADM.Right r = new LADM.Right();
      r.party = p.party;
      r.partyUID = p.existingPartyUID;
      if (p.share != null) {
        r.share = p.share;
      }
      ret.add(r);
    }
    return ret;
  }

  /**
   * Refuses a parcel that the reader does not find in the holding.
   */
  static void assertInHolding(GetLADM tx, Connection con, String holdingUID, String parcelUID) throws SQLException {
    // A parcel that is not found, so that no holding is returned, also fails this check.
    // holdingUID must not be null.
    if (!holdingUID.equals(tx.getHoldingIDForParcel(con, parcelUID))) {
      throw new IllegalArgumentException("Parcel " + parcelUID + " is not in the holding");
    }
  }

  /**
   * The holders of a holding of the transaction, as existing parties with their shares.
   */
  static List<PartyItem> holdersOf(UserSession session, Connection con, String holdingUID)
      throws Exception {
    List<PartyItem> ret = new ArrayList<>();
    // Reads the transaction schema, so the holding must already be copied in. Each item carries
    // only the party UID and share.
    for (LADM.Right r : new GetLADM(session, "nrlais_transaction").get(con, holdingUID, 3).holding.getHolders()) {
      PartyItem p = new PartyItem();
      p.existingPartyUID = r.partyUID;
      p.share = r.share;
      ret.add(p);
    }
    return ret;
  }

  /**
   * Moves the transfers' parcels of the source holding (or, with splitParcel, a new parcel of
   * the given area cut from them) to the target holding, whose holders they take. Without a
   * target, the holding of the existing parties among the new holders is the target, else a new
   * holding of the new holders. A transfer naming a rightUID gives only the share of that right
   * to the target's holders (or the new holders), and the parcel stays.
   */
  void transferParcels(UserSession session, Connection con, LATransaction tran,
      String sourceHoldingUID, List<ParcelTransfer> transfers, String targetHoldingUID,
      List<PartyItem> newHolders) throws Exception {
    LRManipulator lrm = new LRManipulator(session);
    // Checked before any transaction is started, so an empty request changes nothing.
    if (transfers.isEmpty()) {
      throw new IllegalArgumentException("No parcel to transfer");
    }
    lrm.lrStartTransaction(con, tran, sourceHoldingUID);
    // With no target, new holders that include an existing party make that party's holding the
    // target, once it is checked and copied.
    if (targetHoldingUID == null) {
      LADM.Holding existing = lockExistingPartySourceHolding(session, con, tran.transactionUID, newHolders);
      targetHoldingUID = existing == null ? null : existing.holdingUID;
    }
    List<PartyItem> holders = newHolders;
    // With a target, the parcels take the target's current holders, and newHolders is not used.
    if (targetHoldingUID != null) {
      lrm.lrStartTransaction(con, tran, targetHoldingUID);
      holders = holdersOf(session, con, targetHoldingUID);
    } else if (newHolders.isEmpty()) {
      throw new IllegalArgumentException("No beneficiary given");
    }
    GetLADM tx = new GetLADM(session, "nrlais_transaction");
    for (ParcelTransfer t : transfers) {
      assertInHolding(tx, con, sourceHoldingUID, t.parcelUID);
      // A right transfer moves only that share to the holders, and the parcel itself stays in the
      // source holding.
      if (t.rightUID != null) {
        lrm.lrTransferRight(con, tran, t.parcelUID, t.rightUID, t.share, holderRights(holders));
        continue;
      }
      // The new holding is created on the first whole-parcel transfer, in the source's kebele, and
      // reused for later ones. If every transfer names a rightUID, no holding is created.
      if (targetHoldingUID == null) {
        LADM.Holding h = new LADM.Holding();
        h.nrlais_kebeleid = tx.get(con, sourceHoldingUID, 0).holding.nrlais_kebeleid;
        targetHoldingUID = lrm.lrCreateNewHolding(con, tran, h);
      }
      // When splitting, the part of t.area is cut off and moved, and the rest stays in the source
      // holding.
      String parcelUID = t.splitParcel ? lrm.lrSplitParcel(con, tran, t.parcelUID, t.area) : t.parcelUID;
      lrm.lrTransferParcel(con, tran, parcelUID, targetHoldingUID);
      lrm.lrSetParcelHolders(con, tran, parcelUID, holderRights(holders));
    }
    lrm.finishTransaction(con, tran);
  }

}
