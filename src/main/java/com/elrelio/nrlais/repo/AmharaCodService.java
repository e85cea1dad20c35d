/*
 * Builds and takes apart slash-separated land codes in which a kebele ID is
 * region/zone/woreda/kebele, a holding code adds a sequence number to the kebele ID, and a parcel
 * code adds another to the holding code. Inventory codes are numbered upward from the database
 * maximum, skipping any code the base class reports as void or that is already in the caller's
 * alreadyCreated set. Transaction codes instead take the next number within one transaction and
 * carry a "new" prefix. Queries run on the inherited connection con, except woredaFromCSA, which
 * uses the connection it is given. changeParcelHolding voids the parcel's old code before asking
 * createTransactionNewParcelCode for one under the new holding.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.CodeService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

public class AmharaCodService extends CodeService.VoidableCodeServiceBase {
    @Override
    public String getRegionPart(String kebele) {
        // Each part getter picks a split segment by position, so the input needs at least four
        // segments or an ArrayIndexOutOfBoundsException follows; with "R/Z/W/K", index 0 gives R,
        // 1 gives Z, 2 gives W and 3 gives K.
        String[] parts=kebele.split("/");
        return parts[0];
    }
    @Override
    public String getKebelePart(String kebele) {
        String[] parts=kebele.split("/");
        return parts[3];
    }

    @Override
    public String getZonePart(String kebele) {
        String[] parts=kebele.split("/");
        return parts[1];
    }
    @Override
    public String getWoredaPart(String kebele) {
        String[] parts=kebele.split("/");
        return parts[2];
    }
    @Override
    public String getParcelNo(String upid) {
        // Returns the last two segments, the holding's number and the parcel's: for "R/Z/W/K/5/2"
        // this is "5/2".
        String[] parts=upid.split("/");
        return parts[parts.length -2] + "/" + parts[parts.length-1];
    }

    @Override
    public CodeSeqNr parseHoldingID(String uhid) {
        // The last segment must be a plain integer; a transaction code ending in "new3" makes
        // parseInt throw NumberFormatException.
        String[] parts=uhid.split("/");
        return new CodeSeqNr(uhid, Integer.parseInt(parts[parts.length-1] ));
    }

    @Override
    public CodeSeqNr parseUPIN(String upid) {
        String[] parts=upid.split("/");
        return new CodeSeqNr(upid, Integer.parseInt(parts[parts.length-1] ));
    }

    @Override
    public CodeSeqNr createNewHoldingCode(String kebeleID, HashSet<String> alreadyCreated) throws SQLException {
        String hid;

        // max over no matching rows still yields one row holding SQL NULL, which getInt reads as
        // 0, so the first holding in a kebele gets number 1.
        PreparedStatement stmt=con.prepareStatement("Select max(seqnr) from nrlais_inventory.t_holdings where nrlais_kebeleid=?");
        stmt.setString(1, kebeleID);
        int seqnr;
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next())
                seqnr = rs.getInt(1);
            else
                seqnr = 0;
        }
        boolean isVoid;
        // Steps past each number whose code is void or already handed out in this batch; with max
        // 4, a void "R/Z/W/K/5" and "R/Z/W/K/6" in alreadyCreated, the result is "R/Z/W/K/7" with
        // seqnr 7.
        do {
            seqnr++;
            hid = kebeleID + "/" + seqnr;
            isVoid = super.isHidVoid(hid) || alreadyCreated.contains(hid);
        } while (isVoid);

        return new CodeSeqNr(hid, seqnr);
    }

    @Override
    public CodeSeqNr createNewParcelCode(String kebeleID,
                                         String holdingCode,
                                         HashSet<String> alreadyCreated) throws Exception {
        String upin;

        // The highest parcel number is taken only over parcels linked to this holding through the
        // holding-feature and feature-connector joins, so parcel numbering restarts for each
        // holding.
        PreparedStatement stmt=con.prepareStatement("Select max(p.seqnr) from nrlais_inventory.t_holdings h\n" +
                "inner join nrlais_inventory.t_sys_fc_holding fc on h.uid=fc.holdinguid\n" +
                "inner join nrlais_inventory.fdconnector fd on fc.fdc_uid=fd.uid\n" +
                "inner join nrlais_inventory.t_parcels p on p.uid=fd.wfsid where h.uhid=?");
        stmt.setString(1, holdingCode);
        int seqnr;
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next())
                seqnr = rs.getInt(1);
            else
                seqnr = 0;
        }
        boolean isVoid;
        do {
            seqnr++;
            upin = holdingCode + "/" + seqnr;
            // Same skipping rule as for holdings, using the base class's isParcelCodeVoid together
            // with alreadyCreated.
            isVoid = isParcelCodeVoid(upin)|| alreadyCreated.contains(upin);
        } while (isVoid);

        return new CodeSeqNr(upin, seqnr);
    }



    @Override
    public String kebleIDOfParcelCode(String parcelCode) {
        // Keeps the first four segments, which for a holding or parcel code is its kebele ID:
        // "R/Z/W/K/5/2" gives "R/Z/W/K".
        String[] parts=parcelCode.split("/");
        return parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3];
    }

    @Override
    public String kebeleIDOfHoldingCode(String holdingCode) {
        String[] parts=holdingCode.split("/");
        return parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3];
    }

    @Override
    public String woredaIDOfKebeleID(String kebeleID) {
        // Each level drops one trailing segment: woreda keeps three, zone two, region one.
        String[] parts=kebeleID.split("/");
        return parts[0] + "/" + parts[1] + "/" + parts[2];
    }

    @Override
    public String zoneIDOfWoredaID(String woredaID) {
        String[] parts=woredaID.split("/");
        return parts[0] + "/" + parts[1];
    }

    @Override
    public String regionIDoFZoneID(String zoneID) {
        String[] parts=zoneID.split("/");
        return parts[0];
    }

    @Override
    public CodeSeqNr createTransactionNewHoldingCode(String transactionID,
                                                     String kebeleID) throws SQLException {
        String hid;

        // Counts only holdings marked new (editstatus 'n') in this transaction, so numbers run 1,
        // 2, … per transaction and are not checked against void codes or a batch set.
        PreparedStatement stmt=con.prepareStatement("Select max(seqnr) from nrlais_transaction.t_holdings where editstatus='n' and currenttxuid=?::uuid");
        stmt.setString(1, transactionID);
        int seqnr;
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next())
                seqnr = rs.getInt(1);
            else
                seqnr = 0;
        }

        seqnr++;
        // Produces codes such as "R/Z/W/K/new1".
        hid = kebeleID + "/new" + seqnr;

        return new CodeSeqNr(hid, seqnr);
    }

    @Override
    public CodeSeqNr createTransactionNewParcelCode(String transactionID,
                                               String kebeleID,
                                               String holdingUID) throws SQLException {
        String upin;

        // One sequence is shared by all parcels of the transaction, whatever their holding.
        PreparedStatement stmt=con.prepareStatement("Select max(p.seqnr) from nrlais_transaction.t_parcels p where p.currenttxuid=?::uuid");
        stmt.setString(1, transactionID);
        int seqnr;
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next())
                seqnr = rs.getInt(1);
            else
                seqnr = 0;
        }

        // The parcel code is built from the holding's uhid, which must exist in the transaction
        // tables or an IllegalStateException is thrown; uhid "R/Z/W/K/5" with max 2 gives
        // "R/Z/W/K/5/new3".
        PreparedStatement holdingStmt=con.prepareStatement("Select uhid from nrlais_transaction.t_holdings where uid=?::uuid");
        holdingStmt.setString(1, holdingUID);
        String holdingCode = "";
        try (holdingStmt; ResultSet rs = holdingStmt.executeQuery()) {
            if (rs.next()) {
                holdingCode = rs.getString(1);
            } else
                throw new IllegalStateException("Holding not found for UID:" + holdingUID);
        }


        seqnr++;
        upin = holdingCode + "/new" + seqnr;

        return new CodeSeqNr(upin, seqnr);
    }

    @Override
    public CodeSeqNr changeParcelHolding(String transactionID, String parcelUID, String oldHoldingUID, String newHoldingUID) throws SQLException {
        // Moving a parcel to the holding it already belongs to changes nothing, signalled by
        // returning null.
        if (oldHoldingUID.equals(newHoldingUID)) {
            return null;
        }

        String newKebeleID = null;
        { // get kebele id of the holding
            PreparedStatement stmt = con.prepareStatement("Select nrlais_kebeleid from nrlais_transaction.t_holdings where uid=?::uuid");
            stmt.setString(1, newHoldingUID);
            try (stmt; ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    newKebeleID = rs.getString(1);
                } else {
                    throw new IllegalStateException("None existent new holding uid: " + newHoldingUID);
                }
            }
        }
        String oldUPIN = null;
        {
            PreparedStatement stmt = con.prepareStatement("Select upid from nrlais_transaction.t_parcels where uid=?::uuid");
            stmt.setString(1, parcelUID);
            try (stmt; ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    oldUPIN = rs.getString(1);
                } else {
                    throw new IllegalStateException("None existent old parcel uid: " + parcelUID);
                }
            }
        }
        // The old code is recorded as void under this transaction only after both lookups succeed,
        // and before the replacement code is generated from the new holding's uhid.
        super.voidUpin(oldUPIN, transactionID);

        return createTransactionNewParcelCode(transactionID, newKebeleID, newHoldingUID);
    }

    int codingScheme() { return 3; }

    @Override
    public String woredaFromCSA(Connection con, String csaWoredaID) throws SQLException {
        // Translates a CSA woreda ID into this scheme's woreda code through the mapping table;
        // returns null when no mapping row exists and reads only the first row if several match.
        PreparedStatement stmt = con.prepareStatement("Select code from nrlais_sys.admin_code_map where coding_scheme=? and mapped_code=? and code_type=?");
        stmt.setInt(1, CODING_SCHEME_CSA);
        stmt.setString(2, csaWoredaID);
        stmt.setInt(3, CODE_TYPE_WOREDA);
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        return null;
    }
}
