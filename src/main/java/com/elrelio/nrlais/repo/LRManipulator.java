package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.CodeService;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.KebeleInfo;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.NRLAISTransactionEntity;
import com.elrelio.nrlais.util.RationalNum;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.elrelio.nrlais.repo.RepoBase.execute;
import static com.elrelio.nrlais.repo.RepoBase.firstColumn;
import static com.elrelio.nrlais.repo.RepoBase.queryString;

/**
 * Stages the changes of a transaction. The inventory holdings it changes are locked to it
 * (currenttxuid) and copied into nrlais_transaction, where the operations below change the
 * working copies: editstatus i copied in, u changed, n new, d deleted. Committing them to the
 * inventory is TransactionRepo's work.
 */
public class LRManipulator {
    static final String[] RECORD_TABLES = {"t_holdings", "t_parcels", "t_party", "t_rights", "t_restrictions"};
    static final String TX = "nrlais_transaction.";
    static final String CHANGED = "editstatus=case editstatus when 'n' then 'n' else 'u' end";

    UserSession session;
    CodeService codeService = null;

    public LRManipulator(UserSession session) {
        this.session = session;
    }

    /**
     * AmharaCodService where the session's woreda id is slash-separated, else GeneralCodeService.
     */
    public CodeService getCodeService(Connection con) throws Exception {
        if (codeService == null) {
            String woreda = session.worlaisSession.getWoredaID(con);
            codeService = woreda != null && woreda.contains("/") ? new AmharaCodService() : new GeneralCodeService();
        }
        codeService.initialize(session, con);
        return codeService;
    }

    static UUID uuid(String uid) {
        return uid == null ? null : UUID.fromString(uid);
    }

    static String newUID(String uid) {
        return uid == null ? UUID.randomUUID().toString() : uid;
    }

    /**
     * Inserts a new working row (editstatus n) of the transaction: the given column and value
     * pairs, and the entity columns of e, stamped now for the session's user.
     */
    void insertNew(Connection con, LATransaction tran, String table, NRLAISTransactionEntity e, String kebele, Object... columnValues) throws Exception {
        KebeleInfo.fixNRLAISEntityFileds(getCodeService(con), session, kebele, e, true);
        e.currenttxuid = tran.transactionUID;
        e.sourcetxuid = null;
        e.editStatus = "n";
        Object[] entity = {"csaregionid", e.csaregionid, "nrlais_zoneid", e.nrlais_zoneid, "nrlais_woredaid", e.nrlais_woredaid,
            "nrlais_kebeleid", e.nrlais_kebeleid, "syscreateby", e.syscreateby, "syscreatedate", e.syscreatedate,
            "syslastmodby", e.syslastmodby, "syslastmoddate", e.syslastmoddate, "currenttxuid", uuid(e.currenttxuid), "editstatus", "n"};
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Object[] pairs : new Object[][]{columnValues, entity}) {
            for (int i = 0; i < pairs.length; i += 2) {
                cols.append(cols.length() == 0 ? "" : ",").append(pairs[i]);
                marks.append(marks.length() == 0 ? "" : ",").append("geometry".equals(pairs[i]) ? "ST_SetSRID(ST_GeomFromEWKT(?),20137)" : "?");
                values.add(pairs[i + 1]);
            }
        }
        execute(con, "insert into " + TX + table + " (" + cols + ") values (" + marks + ")", values.toArray());
    }

    /**
     * Marks the working rows where the condition holds as changed, for the session's user.
     */
    int markChanged(Connection con, String table, String where, Object... params) throws SQLException {
        Object[] all = new Object[params.length + 2];
        all[0] = session.userName;
        all[1] = System.currentTimeMillis();
        System.arraycopy(params, 0, all, 2, params.length);
        return execute(con, "update " + TX + table + " set " + CHANGED + ",syslastmodby=?,syslastmoddate=? where " + where, all);
    }

    /**
     * Locks the named inventory holdings to the transaction and copies them in; holdings it
     * already has are left as they are.
     */
    public void lrStartTransaction(Connection con, LATransaction tran, List<String> holdingUIDs) throws Exception {
        for (String uid : holdingUIDs) {
            lrStartTransaction(con, tran, uid);
        }
    }

    public void lrStartTransaction(Connection con, LATransaction tran, String holdingUID) throws Exception {
        if (queryString(con, "Select uid from " + TX + "t_holdings where uid=?::uuid and currenttxuid=?::uuid", holdingUID, tran.transactionUID) == null) {
            lockHoldingAndTransferToTransactionSchema(con, tran.transactionUID, holdingUID);
        }
    }

    public void lockHoldingAndTransferToTransactionSchema(Connection con, String txuid, String holdingUID) throws Exception {
        LADM rec = new GetLADM(session, GetLADM.INVENTORY).get(con, holdingUID, 0);
        if (rec == null) {
            throw new IllegalArgumentException("Holding not found:" + holdingUID);
        }
        lockLandRecord(con, rec, txuid);
        PreparedStatement p = con.prepareStatement("SELECT nrlais_tx_pkg.copy_inv2tx(?::uuid)");
        p.setString(1, txuid);
        p.execute();
    }

    /**
     * Locks the inventory rows of the holding to the transaction; refused while another
     * transaction holds them.
     */
    public void lockLandRecord(Connection con, LADM rec, String txuid) throws SQLException {
        String holder = queryString(con, "Select currenttxuid from nrlais_inventory.t_holdings where uid=?::uuid", rec.holding.holdingUID);
        if (holder != null && !holder.equals(txuid)) {
            throw new IllegalStateException("Holding " + rec.holding.uhid + " is locked by transaction " + holder);
        }
        for (String t : RECORD_TABLES) {
            execute(con, "update nrlais_inventory." + t + " set currenttxuid=?::uuid where " + (t.equals("t_holdings") ? "uid" : "holdinguid") + "=?::uuid",
                    txuid, rec.holding.holdingUID);
        }
        // parties of other holdings that hold rights or restrictions in this one come along
        execute(con, "update nrlais_inventory.t_party set currenttxuid=?::uuid where currenttxuid is null and uid in (Select partyuid from "
                + "nrlais_inventory.t_rights where holdinguid=?::uuid union Select partyuid from nrlais_inventory.t_restrictions where holdinguid=?::uuid)",
                txuid, rec.holding.holdingUID, rec.holding.holdingUID);
    }

    /**
     * Adds a new holding, without parcels, in the holding's kebele or else the transaction's. It
     * gets a provisional code unless it carries its own uhid. Returns its uid.
     */
    public String lrCreateNewHolding(Connection con, LATransaction tran, LADM.Holding holding) throws Exception {
        String kebele = holding.nrlais_kebeleid != null ? holding.nrlais_kebeleid : tran.nrlais_kebeleid;
        holding.holdingUID = newUID(holding.holdingUID);
        if (holding.uhid == null || holding.uhid.isEmpty()) {
            CodeService.CodeSeqNr code = getCodeService(con).createTransactionNewHoldingCode(tran.transactionUID, kebele);
            holding.uhid = code.code;
            holding.holdingSeqNo = code.seqNr;
        }
        insertNew(con, tran, "t_holdings", holding, kebele, "uid", uuid(holding.holdingUID), "uhid", holding.uhid,
                "seqnr", holding.holdingSeqNo, "holdingtype", holding.holdingType, "notes", holding.notes);
        return holding.holdingUID;
    }

    String holdingKebele(Connection con, String holdingUID) throws SQLException {
        String kebele = queryString(con, "Select nrlais_kebeleid from " + TX + "t_holdings where uid=?::uuid and editstatus<>'d'", holdingUID);
        if (kebele == null) {
            throw new IllegalArgumentException("Holding not in the transaction:" + holdingUID);
        }
        return kebele;
    }

    /**
     * Adds a new parcel with its rights and restrictions to a holding of the transaction. It gets
     * a provisional code unless it carries its own upid. Returns its uid.
     */
    public String lrAddParcel(Connection con, LATransaction tran, String holdingUID, LADM.Parcel parcel) throws Exception {
        String kebele = holdingKebele(con, holdingUID);
        parcel.parcelUID = newUID(parcel.parcelUID);
        parcel.holdingUID = holdingUID;
        if (parcel.upid == null || parcel.upid.isEmpty()) {
            CodeService.CodeSeqNr code = getCodeService(con).createTransactionNewParcelCode(tran.transactionUID, kebele, holdingUID);
            parcel.upid = code.code;
            parcel.seqNo = code.seqNr;
        }
        insertNew(con, tran, "t_parcels", parcel, kebele, "uid", uuid(parcel.parcelUID), "holdinguid", uuid(holdingUID),
                "upid", parcel.upid, "seqnr", parcel.seqNo, "areageom", parcel.areaGeom, "landuse", parcel.landUse,
                "mreg_actype", parcel.mreg_actype, "mreg_acyear", parcel.mreg_acyear, "adjudicationid", parcel.adjudicationID,
                "geometry", parcel.geometry);
        if (parcel.geometry != null) {
            execute(con, "update " + TX + "t_parcels set areageom=ST_Area(geometry) where uid=?::uuid", parcel.parcelUID);
        }
        for (LADM.Right r : parcel.rights) {
            lrAddRight(con, tran, parcel.parcelUID, r);
        }
        for (LADM.Restriction r : parcel.restrictions) {
            lrAddRestriction(con, tran, holdingUID, parcel.parcelUID, r);
        }
        lrTouchHolding(con, tran, holdingUID);
        return parcel.parcelUID;
    }

    /**
     * The uid of the party in the transaction: the given party, added to the holding unless the
     * transaction has it already, or the party the uid names, which comes in with its holding.
     */
    String lrSaveParty(Connection con, LATransaction tran, String holdingUID, LADM.Party party, String partyUID) throws Exception {
        String uid = partyUID != null ? partyUID : party == null ? null : party.partyUID;
        if (uid != null && queryString(con, "Select uid from " + TX + "t_party where uid=?::uuid and editstatus<>'d' and currenttxuid=?::uuid", uid, tran.transactionUID) != null) {
            return uid;
        }
        if (party == null) {
            LADM.Party p = new GetLADM(session, GetLADM.INVENTORY).getParty(con, partyUID, 0);
            if (p == null) {
                throw new IllegalArgumentException("Party not found:" + partyUID);
            }
            lrStartTransaction(con, tran, p.holdingUID);
            return partyUID;
        }
        if (party.guardian != null) {
            party.guardianUID = lrSaveParty(con, tran, holdingUID, party.guardian, party.guardian.partyUID);
        }
        party.partyUID = newUID(uid);
        party.holdingUID = holdingUID;
        insertNew(con, tran, "t_party", party, holdingKebele(con, holdingUID), "uid", uuid(party.partyUID), "holdinguid", uuid(holdingUID),
                "partytype", party.partyType, "name1", party.name1, "name2", party.name2, "name3", party.name3, "sex", party.sex,
                "dateofbirth", party.dateOfBirth, "maritalstatus", party.maritalstatus, "mreg_familyrole", party.mreg_familyrole,
                "guardianuid", uuid(party.guardianUID));
        return party.partyUID;
    }

    /**
     * Adds a right on a parcel of the transaction for its party (new, or named by partyUID).
     */
    public String lrAddRight(Connection con, LATransaction tran, String parcelUID, LADM.Right right) throws Exception {
        String holdingUID = queryString(con, "Select holdinguid from " + TX + "t_parcels where uid=?::uuid and editstatus<>'d'", parcelUID);
        if (holdingUID == null) {
            throw new IllegalArgumentException("Parcel not in the transaction:" + parcelUID);
        }
        right.partyUID = lrSaveParty(con, tran, holdingUID, right.party, right.partyUID);
        right.rightUID = UUID.randomUUID().toString();
        right.holdingUID = holdingUID;
        right.parcelUID = parcelUID;
        insertNew(con, tran, "t_rights", right, holdingKebele(con, holdingUID), "uid", uuid(right.rightUID), "holdinguid", uuid(holdingUID),
                "parceluid", uuid(parcelUID), "partyuid", uuid(right.partyUID), "righttype", right.rightType,
                "sharenumerator", right.share == null ? 1L : right.share.numerator, "sharedenominator", right.share == null ? 1L : right.share.denominator,
                "startleasedate", right.startLeaseDate, "endleasedate", right.endLeaseDate, "leaseamount", right.leaseAmount);
        lrTouchHolding(con, tran, holdingUID);
        return right.rightUID;
    }

    /**
     * Replaces the holding rights of a parcel with the given ones.
     */
    public void lrSetParcelHolders(Connection con, LATransaction tran, String parcelUID, List<LADM.Right> holders) throws Exception {
        lrDelete(con, "t_rights", "parceluid=?::uuid and righttype=" + LADM.Right.RIGHT_HOLDING, parcelUID);
        for (LADM.Right r : holders) {
            lrAddRight(con, tran, parcelUID, r);
        }
    }

    /**
     * Adds a restriction on a parcel of the holding for its party (new, or named by partyUID) and
     * sets its uid.
     */
    public void lrAddRestriction(Connection con, LATransaction tran, String holdingUID, String parcelUID, LADM.Restriction restriction) throws Exception {
        restriction.partyUID = lrSaveParty(con, tran, holdingUID, restriction.party, restriction.partyUID);
        restriction.restrictionUID = UUID.randomUUID().toString();
        restriction.holdingUID = holdingUID;
        restriction.parcelUID = parcelUID;
        insertNew(con, tran, "t_restrictions", restriction, holdingKebele(con, holdingUID), "uid", uuid(restriction.restrictionUID),
                "holdinguid", uuid(holdingUID), "parceluid", uuid(parcelUID), "partyuid", uuid(restriction.partyUID),
                "restrictiontype", restriction.restrictionType, "startdate", restriction.startDate, "enddate", restriction.endDate,
                "amount", restriction.amount);
        lrTouchHolding(con, tran, holdingUID);
    }

    /**
     * Changes the type, dates, amount and party of a restriction of the transaction.
     */
    public void lrUpdateRestriction(Connection con, LATransaction tran, LADM.Restriction restriction) throws Exception {
        if (markChanged(con, "t_restrictions", "uid=?::uuid and currenttxuid=?::uuid and editstatus<>'d'", restriction.restrictionUID, tran.transactionUID) == 0) {
            throw new IllegalArgumentException("Restriction not in the transaction:" + restriction.restrictionUID);
        }
        String holdingUID = queryString(con, "Select holdinguid from " + TX + "t_restrictions where uid=?::uuid", restriction.restrictionUID);
        String partyUID = lrSaveParty(con, tran, holdingUID, restriction.party, restriction.partyUID);
        execute(con, "update " + TX + "t_restrictions set restrictiontype=?,startdate=?,enddate=?,amount=?,partyuid=?::uuid where uid=?::uuid",
                restriction.restrictionType, restriction.startDate, restriction.endDate, restriction.amount, partyUID, restriction.restrictionUID);
        lrTouchHolding(con, tran, holdingUID);
    }

    /**
     * Marks a holding of the transaction changed, so approval records a new version of it.
     */
    public void lrTouchHolding(Connection con, LATransaction tran, String holdingUID) throws SQLException {
        markChanged(con, "t_holdings", "uid=?::uuid and currenttxuid=?::uuid and editstatus='i'", holdingUID, tran.transactionUID);
    }

    /**
     * Deletes working rows: new ones are dropped, the others marked d.
     */
    void lrDelete(Connection con, String table, String where, Object... params) throws SQLException {
        execute(con, "delete from " + TX + table + " where editstatus='n' and " + where, params);
        execute(con, "update " + TX + table + " set editstatus='d' where " + where, params);
    }

    /**
     * Deletes a holding of the transaction with its parcels, rights and restrictions; its parties
     * then move or go as lrSettleParties says.
     */
    public void deleteHolding(Connection con, LATransaction tran, String holdingUID) throws Exception {
        lrStartTransaction(con, tran, holdingUID);
        for (String t : RECORD_TABLES) {
            if (!t.equals("t_party")) {
                lrDelete(con, t, (t.equals("t_holdings") ? "uid" : "holdinguid") + "=?::uuid and currenttxuid=?::uuid", holdingUID, tran.transactionUID);
            }
        }
        lrSettleParties(con, tran);
    }

    /**
     * A party of the transaction left with no right or restriction in its holding moves to a
     * holding where it holds one; a party that holds none anywhere, and is no guardian of a party
     * that holds one, is deleted.
     */
    public void lrSettleParties(Connection con, LATransaction tran) throws SQLException {
        // who holds where: the live rights and restrictions that the transaction of the row t_party
        // sees, its working rows and the inventory rows it has not copied
        String held = "(Select partyuid,holdinguid from " + TX + "t_rights where currenttxuid=t_party.currenttxuid and editstatus<>'d' union all "
                + "Select partyuid,holdinguid from " + TX + "t_restrictions where currenttxuid=t_party.currenttxuid and editstatus<>'d' union all "
                + "Select partyuid,holdinguid from nrlais_inventory.t_rights where currenttxuid is distinct from t_party.currenttxuid union all "
                + "Select partyuid,holdinguid from nrlais_inventory.t_restrictions where currenttxuid is distinct from t_party.currenttxuid) h where h.partyuid=";
        execute(con, "update " + TX + "t_party set " + CHANGED + ",holdinguid=(Select holdinguid from " + held + "t_party.uid limit 1) where currenttxuid=?::uuid "
                + "and editstatus<>'d' and not exists (Select 1 from " + held + "t_party.uid and h.holdinguid=t_party.holdinguid) and exists (Select 1 from " + held + "t_party.uid)",
                tran.transactionUID);
        lrDelete(con, "t_party", "currenttxuid=?::uuid and not exists (Select 1 from " + held + "t_party.uid) and not exists (Select 1 from " + held
                + "any(Select uid from " + TX + "t_party w where w.guardianuid=t_party.uid and w.currenttxuid=t_party.currenttxuid and w.editstatus<>'d' "
                + "union all Select uid from nrlais_inventory.t_party w where w.guardianuid=t_party.uid and w.currenttxuid is distinct from t_party.currenttxuid))",
                tran.transactionUID);
    }

    /**
     * Deletes a parcel of the transaction with its rights and restrictions.
     */
    public void lrDeleteParcel(Connection con, LATransaction tran, String parcelUID) throws SQLException {
        String holdingUID = queryString(con, "Select holdinguid from " + TX + "t_parcels where uid=?::uuid and currenttxuid=?::uuid", parcelUID, tran.transactionUID);
        if (holdingUID == null) {
            throw new IllegalArgumentException("Parcel not in the transaction:" + parcelUID);
        }
        lrDelete(con, "t_parcels", "uid=?::uuid", parcelUID);
        lrDelete(con, "t_rights", "parceluid=?::uuid", parcelUID);
        lrDelete(con, "t_restrictions", "parceluid=?::uuid", parcelUID);
        lrTouchHolding(con, tran, holdingUID);
    }

    /**
     * Adds a pending CMSS task to the transaction: type 1 creates the parcels, 2 edits them, 3
     * splits parcelUID into them. Returns the task's uid.
     */
    public String lrCreateCMSSTask(Connection con, LATransaction tran, int taskType, String parcelUID, List<String> parcels) throws SQLException {
        String taskUID = UUID.randomUUID().toString();
        execute(con, "insert into " + TX + "cmss_task(uid,task_type,status,transaction_uid) values (?::uuid,?,?,?::uuid)",
                taskUID, taskType, com.elrelio.nrlais.model.CMSSTask.STATUS_PENDING, tran.transactionUID);
        if (taskType == 3) {
            execute(con, "insert into " + TX + "cmss_split_task(task_uid,parcel_uid) values (?::uuid,?::uuid)", taskUID, parcelUID);
        }
        String table = taskType == 1 ? "cmss_create_task_parcels(task_uid,target_parcel_uid)"
                : taskType == 2 ? "cmss_edit_task_parcels(task_uid,parcel_uid)" : "cmss_split_task_parcels(task_uid,target_parcel_uid)";
        for (String p : parcels) {
            execute(con, "insert into " + TX + table + " values (?::uuid,?::uuid)", taskUID, p);
        }
        return taskUID;
    }

    /**
     * Moves a parcel, with its rights and restrictions, to another holding of the transaction;
     * the code service may give it a new code.
     */
    public void lrTransferParcel(Connection con, LATransaction tran, String parcelUID, String toHoldingUID) throws Exception {
        String fromHoldingUID = queryString(con, "Select holdinguid from " + TX + "t_parcels where uid=?::uuid and editstatus<>'d'", parcelUID);
        if (fromHoldingUID == null) {
            throw new IllegalArgumentException("Parcel not in the transaction:" + parcelUID);
        }
        String kebele = holdingKebele(con, toHoldingUID);
        CodeService.CodeSeqNr code = getCodeService(con).changeParcelHolding(tran.transactionUID, parcelUID, fromHoldingUID, toHoldingUID);
        for (String t : new String[]{"t_parcels", "t_rights", "t_restrictions"}) {
            markChanged(con, t, (t.equals("t_parcels") ? "uid" : "parceluid") + "=?::uuid", parcelUID);
            execute(con, "update " + TX + t + " set holdinguid=?::uuid,nrlais_kebeleid=? where " + (t.equals("t_parcels") ? "uid" : "parceluid") + "=?::uuid",
                    toHoldingUID, kebele, parcelUID);
        }
        if (code != null) {
            execute(con, "update " + TX + "t_parcels set upid=?,seqnr=? where uid=?::uuid", code.code, code.seqNr, parcelUID);
        }
        lrTouchHolding(con, tran, fromHoldingUID);
        lrTouchHolding(con, tran, toHoldingUID);
    }

    /**
     * Cuts a new parcel of the given area out of a parcel of the transaction, in the same holding
     * and with the same land use. The new parcel has no geometry yet: a CMSS edit task over both
     * waits for their geometries. Returns its uid.
     */
    public String lrSplitParcel(Connection con, LATransaction tran, String parcelUID, double area) throws Exception {
        LADM.Parcel source = new GetLADM(session, GetLADM.TRANSACTION).getParcel(con, parcelUID, 0);
        if (source == null) {
            throw new IllegalArgumentException("Parcel not in the transaction:" + parcelUID);
        }
        if (area <= 0 || area >= source.areaGeom) {
            throw new IllegalArgumentException("The area to split off must be more than 0 and less than " + source.areaGeom);
        }
        markChanged(con, "t_parcels", "uid=?::uuid", parcelUID);
        execute(con, "update " + TX + "t_parcels set areageom=areageom-? where uid=?::uuid", area, parcelUID);
        LADM.Parcel part = new LADM.Parcel();
        part.areaGeom = area;
        part.landUse = source.landUse;
        part.mreg_actype = source.mreg_actype;
        part.mreg_acyear = source.mreg_acyear;
        String partUID = lrAddParcel(con, tran, source.holdingUID, part);
        lrCreateCMSSTask(con, tran, 2, null, List.of(parcelUID, partUID));
        return partUID;
    }

    /**
     * Gives the part share (null: all) of a right on a parcel of the transaction to the holders,
     * who share it by their own shares. The right keeps the rest, and goes when none is left.
     */
    public void lrTransferRight(Connection con, LATransaction tran, String parcelUID, String rightUID, RationalNum share, List<LADM.Right> holders) throws Exception {
        LADM.Right right = null;
        for (LADM.Right r : new GetLADM(session, GetLADM.TRANSACTION).getParcel(con, parcelUID, LADM.CONTENT_RIGHTS).rights) {
            right = r.rightUID.equals(rightUID) ? r : right;
        }
        if (right == null) {
            throw new IllegalArgumentException("Right " + rightUID + " is not a right of parcel " + parcelUID);
        }
        RationalNum given = share == null ? new RationalNum(1, 1) : share;
        if (given.numerator <= 0 || given.numerator > given.denominator) {
            throw new IllegalArgumentException("The share given must be more than 0 and at most 1");
        }
        RationalNum kept = fraction(right.share.numerator * (given.denominator - given.numerator), right.share.denominator * given.denominator);
        if (kept.numerator == 0) {
            lrDelete(con, "t_rights", "uid=?::uuid", rightUID);
        } else {
            markChanged(con, "t_rights", "uid=?::uuid", rightUID);
            execute(con, "update " + TX + "t_rights set sharenumerator=?,sharedenominator=? where uid=?::uuid", kept.numerator, kept.denominator, rightUID);
        }
        for (LADM.Right h : holders) {
            h.share = fraction(right.share.numerator * given.numerator * h.share.numerator, right.share.denominator * given.denominator * h.share.denominator);
            lrAddRight(con, tran, parcelUID, h);
        }
    }

    static RationalNum fraction(long numerator, long denominator) {
        long gcd = BigInteger.valueOf(numerator).gcd(BigInteger.valueOf(denominator)).longValue();
        return new RationalNum(numerator / gcd, denominator / gcd);
    }

    /**
     * The parcel's geometry and area become those of the EWKT or WKT given.
     */
    public void lrSetParcelGeometry(Connection con, LATransaction tran, String parcelUID, String geometry) throws SQLException {
        if (markChanged(con, "t_parcels", "uid=?::uuid and currenttxuid=?::uuid and editstatus<>'d'", parcelUID, tran.transactionUID) == 0) {
            throw new IllegalArgumentException("Parcel not in the transaction:" + parcelUID);
        }
        execute(con, "update " + TX + "t_parcels set geometry=ST_SetSRID(ST_GeomFromEWKT(?),20137) where uid=?::uuid", geometry, parcelUID);
        execute(con, "update " + TX + "t_parcels set areageom=ST_Area(geometry) where uid=?::uuid", parcelUID);
        lrTouchHolding(con, tran, queryString(con, "Select holdinguid from " + TX + "t_parcels where uid=?::uuid", parcelUID));
    }

    public void finishTransaction(Connection con, LATransaction tran) throws Exception {
        finishTransaction(con, tran, true);
    }

    /**
     * Closes a staging step. A holding with a changed row becomes a new version as a whole: it and
     * all its rows are marked changed. With check, a changed holding left without parcels is
     * deleted, and a new holding without parcels, or a parcel without holder, is refused; the
     * parties are settled first (lrSettleParties).
     */
    public void finishTransaction(Connection con, LATransaction tran, boolean check) throws Exception {
        String tx = tran.transactionUID;
        for (String t : RECORD_TABLES) {
            if (!t.equals("t_holdings")) {
                markChanged(con, "t_holdings", "currenttxuid=?::uuid and editstatus='i' and uid in (Select holdinguid from " + TX + t
                        + " where currenttxuid=?::uuid and editstatus<>'i')", tx, tx);
            }
        }
        for (String t : RECORD_TABLES) {
            if (!t.equals("t_holdings")) {
                markChanged(con, t, "currenttxuid=?::uuid and editstatus='i' and holdinguid in (Select uid from " + TX
                        + "t_holdings where currenttxuid=?::uuid and editstatus='u')", tx, tx);
            }
        }
        if (!check) {
            return;
        }
        lrSettleParties(con, tran);
        String empty = " from " + TX + "t_holdings h where h.currenttxuid=?::uuid and h.editstatus=? and not exists "
                + "(Select 1 from " + TX + "t_parcels p where p.holdinguid=h.uid and p.editstatus<>'d')";
        String uhid = queryString(con, "Select uhid" + empty, tx, "n");
        if (uhid != null) {
            throw new IllegalStateException("Holding " + uhid + " has no parcel");
        }
        for (String h : firstColumn(con, "Select uid" + empty, tx, "u")) {
            deleteHolding(con, tran, h);
        }
        String upid = queryString(con, "Select upid from " + TX + "t_parcels p where p.currenttxuid=?::uuid and p.editstatus in ('n','u') and not exists "
                + "(Select 1 from " + TX + "t_rights r where r.parceluid=p.uid and r.editstatus<>'d' and r.righttype=?)", tx, LADM.Right.RIGHT_HOLDING);
        if (upid != null) {
            throw new IllegalStateException("Parcel " + upid + " has no holder");
        }
    }
}
