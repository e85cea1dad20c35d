/*
 * Generates and converts codes in which a stored kebele ID is a run of digits with fixed widths,
 * two each for region, zone and woreda and the last three for kebele, while holding and parcel
 * codes are slash-separated with a lettered region. alphabetizeKebeleCode and mapToCodeAlpha turn
 * the digit form into the lettered prefix; mapRegionFromAlpha with kebleIDOfParcelCode and
 * kebeleIDOfHoldingCode turn it back. Inventory codes count up from the kebele's database maximum,
 * skipping void or already-created codes, while transaction codes number within one transaction
 * and carry "new". Void codes are recorded by inserting into the inventory void tables.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.CodeService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashSet;

/**
 * Codes of the form <region>/<zone>/<woreda>/<kebele>/<sequence number>,
 * with the region part written in letters.
 */
public class GeneralCodeService extends CodeService.VoidableCodeServiceBase {
    /**
     * The last segment must parse as an integer, so a code ending in "new2" throws
     * NumberFormatException.
     */
    @Override
    public CodeSeqNr parseHoldingID(String uhid) {
        String[] parts=uhid.split("/");
        return new CodeSeqNr(uhid, Integer.parseInt(parts[parts.length-1] ));
    }

    @Override
    public CodeSeqNr parseUPIN(String upid) {
        String[] parts=upid.split("/");
        return new CodeSeqNr(upid, Integer.parseInt(parts[parts.length-1] ));
    }

    /**
     * Positions assume the digit form: for "030105012" the region is "03", zone "01", woreda "05",
     * and getKebelePart takes the last three, "012".
     */
    @Override
    public String getRegionPart(String kebele) {
        return kebele.substring(0, 2);
    }
    @Override
    public String getKebelePart(String kebele) {
        return kebele.substring(kebele.length()-3, kebele.length());
    }

    @Override
    public String getZonePart(String kebele) {
        return kebele.substring(2, 4);
    }
    @Override
    public String getWoredaPart(String kebele) {
        return kebele.substring(4, 6);
    }

    /**
     * Maps the four listed region digits to letters and returns any other two digits unchanged,
     * whereas mapToCodeAlpha also handles "06" and throws on anything else.
     */
    static String getRegionCodeAlpha(String code) {
        String region = code.substring(0, 2);
        switch (region) {
            case "01":
                region = "ትግ";
                break;
            case "03":
                region = "አማ";
                break;
            case "04":
                region = "OR";
                break;
            case "07":
                region = "ደህ";
                break;
        }
        return region;
    }

    static String mapToCodeAlpha(String code) {
        String region = code.substring(0, 2);
        switch (region) {
            case "01":
                region = "ትግ";
                break;
            case "03":
                region = "አማ";
                break;
            case "04":
                region = "OR";
                break;
            case "06":
                region = "ቤጉ";
                break;
            case "07":
                region = "ደህ";
                break;
            default:
                throw new IllegalArgumentException("Unsupported region numeric code: " + region);
        }
        return region;
    }

    /**
     * Inverse of mapToCodeAlpha for the same five regions; an unknown letter code throws
     * IllegalArgumentException.
     */
    static String mapRegionFromAlpha(String alphaCode) {
        switch (alphaCode) {
            case "ትግ":
                return "01";
            case "አማ":
                return "03";
            case "OR":
                return "04";
            case "ቤጉ":
                return "06";
            case "ደህ":
                return "07";
            default:
                throw new IllegalArgumentException("Unsupported region alphabetic code: " + alphaCode);
        }
    }

    /**
     * For "030105012" this gives "አማ/01/05/012"; a region outside the five mapped ones throws.
     */
    String alphabetizeKebeleCode(String kebeleCode) {
        return mapToCodeAlpha(getRegionPart(kebeleCode)) + "/" + getZonePart(kebeleCode) + "/" + getWoredaPart(kebeleCode) + "/" + getKebelePart(kebeleCode);
    }

    @Override
    public CodeSeqNr createNewHoldingCode(String kebeleID, HashSet<String> alreadyCreated) throws SQLException {
        String hid;

        // max over no rows returns one NULL row, read by getInt as 0, so numbering starts at 1.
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
        // Codes use the lettered prefix, and both the void check and the alreadyCreated lookup
        // compare that form; max 6 with "አማ/01/05/012/7" void gives "አማ/01/05/012/8".
        do {
            seqnr++;
            hid = alphabetizeKebeleCode(kebeleID) + "/" + seqnr;
            isVoid = super.isHidVoid(hid) || alreadyCreated.contains(hid);
        } while (isVoid);

        return new CodeSeqNr(hid, seqnr);
    }

    @Override
    public CodeSeqNr createNewParcelCode(String kebeleID,
                                         String holdingCode,
                                         HashSet<String> alreadyCreated) throws SQLException {
        String upin;

        // Parcel numbers are counted per kebele across all its parcels, and the code is the kebele
        // prefix plus the number rather than the holding code plus a number.
        PreparedStatement stmt=con.prepareStatement("Select max(seqnr) from nrlais_inventory.t_parcels where nrlais_kebeleid=?");
        stmt.setString(1, kebeleID);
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
            upin = alphabetizeKebeleCode(kebeleID) + "/" + seqnr;
            isVoid = isParcelCodeVoid(upin) || alreadyCreated.contains(upin);
        } while (isVoid);

        return new CodeSeqNr(upin, seqnr);
    }



    @Override
    public String kebleIDOfParcelCode(String parcelCode) {
        String[] parts=parcelCode.split("/");
        // Rebuilds the digit kebele ID by mapping the first segment back and joining the next
        // three without separators: "አማ/01/05/012/8" gives "030105012".
        return mapRegionFromAlpha(parts[0]) + parts[1] + parts[2] + parts[3];
    }

    @Override
    public String kebeleIDOfHoldingCode(String holdingCode) {
        String[] parts=holdingCode.split("/");
        return mapRegionFromAlpha(parts[0]) + parts[1] + parts[2] + parts[3];
    }

    @Override
    public String woredaIDOfKebeleID(String kebeleID) {
        // Each level removes its fixed-width tail, three kebele digits, then two woreda, then two
        // zone: "030105012" becomes "030105", then "0301", then "03".
        return kebeleID.substring(0, kebeleID.length()-3);
    }

    @Override
    public String zoneIDOfWoredaID(String woredaID) {
        return woredaID.substring(0, woredaID.length()-2);
    }

    @Override
    public String regionIDoFZoneID(String zoneID) {
        return zoneID.substring(0, zoneID.length()-2);
    }

    @Override
    public CodeSeqNr createTransactionNewHoldingCode(String transactionID,
                                                     String kebeleID) throws SQLException {
        String hid;

        // Numbers holdings marked new within the transaction only, with no void or batch check,
        // giving codes like "አማ/01/05/012/new1".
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
        hid = alphabetizeKebeleCode(kebeleID) + "/new" + seqnr;

        return new CodeSeqNr(hid, seqnr);
    }

    @Override
    public CodeSeqNr createTransactionNewParcelCode(String transactionID,
                                                    String kebeleID,
                                                    String holdingUID) throws SQLException {
        String upin;

        // One sequence covers all parcels of the transaction, and the code is built from the
        // kebele prefix, so max 2 yields "<prefix>/new3".
        PreparedStatement stmt = con.prepareStatement("Select max(p.seqnr) from nrlais_transaction.t_parcels p where p.currenttxuid=?::uuid");
        stmt.setString(1, transactionID);
        int seqnr;
        try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next())
                seqnr = rs.getInt(1);
            else
                seqnr = 0;
        }


        seqnr++;
        upin = alphabetizeKebeleCode(kebeleID) + "/new" + seqnr;

        return new CodeSeqNr(upin, seqnr);
    }

    @Override
    public void voidUpin(String upin, String txuid) throws SQLException {
        // Records the code against its transaction; the txuid string must be a valid UUID for the
        // cast to succeed.
        PreparedStatement stmt=con.prepareStatement("insert into nrlais_inventory.void_upin(upin,txuid) values (?,?::uuid)");
        stmt.setString(1, upin);
        stmt.setString(2, txuid);
        try (stmt) { stmt.execute(); }
    }

    @Override
    public void voidHid(String hid, String txuid) throws SQLException {
        // Same as voidUpin, writing holding codes to the holding void table.
        PreparedStatement stmt=con.prepareStatement("insert into nrlais_inventory.void_holding_id(hid,txuid) values (?,?::uuid)");
        stmt.setString(1, hid);
        stmt.setString(2, txuid);
        try (stmt) { stmt.execute(); }
    }

    @Override
    public CodeSeqNr changeParcelHolding(String transactionID, String parcelUID, String oldHoldingUID, String newHoldingUID) throws SQLException {
        return null;
    }

    /**
     * Pads numeric parcel numbers to five digits.
     */
    static final DecimalFormat parcelSeqNoFormat=new DecimalFormat("00000");

    @Override
    public String getParcelNo(String upid) {
        String[] parts=upid.split("/");
        String parcelPart=parts[parts.length-1];
        // A transaction code's "newN" segment is returned as it is because there is no number to
        // pad; otherwise "8" becomes "00008".
        if (parcelPart.indexOf("new")==0) {
            return parcelPart;
        }
        return parcelSeqNoFormat.format(Integer.parseInt(parcelPart));
    }

    @Override
    public String woredaFromCSA(Connection con, String csaWoredaID) {
        return csaWoredaID;
    }

}
