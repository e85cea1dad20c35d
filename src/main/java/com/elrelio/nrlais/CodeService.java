/*
 * Declares operations for building, parsing, splitting and voiding holding and parcel codes across
 * four administrative levels, plus a partial base implementation. VoidableCodeServiceBase keeps
 * the session and JDBC connection passed to initialize and uses that connection for every void
 * lookup and insert. initialize must therefore be called first, since con is null until then. A
 * code counts as void once it has at least one row in nrlais_inventory.void_holding_id or
 * nrlais_inventory.void_upin.
 */
package com.elrelio.nrlais;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

public interface CodeService{
    public static final int	CODING_SCHEME_CSA = 1;
    /**
     * Administrative levels are numbered from widest to narrowest: region 1, zone 2, woreda 3,
     * kebele 4.
     */
    public static final int CODE_TYPE_REGION = 1;
    public static final int CODE_TYPE_ZONE = 2;
    public static final int CODE_TYPE_WOREDA = 3;
    public static final int CODE_TYPE_KEBELE = 4;
    
    /**
     * Holds a code together with its sequence number.
     */
    public class CodeSeqNr{
        public String code;
        public int seqNr;
        public CodeSeqNr(String code, int seqnr){
            this.code = code;
            this.seqNr = seqnr;
        }
    }
    
    public String getKebelePart(String code);
    public String getParcelNo(String code);
    public String getWoredaPart(String code);
    public String getRegionPart(String code);
    public String getZonePart(String code);
    public boolean isNewHoldingCode(String code);
    public boolean isNewParcelCode(String code);
    public CodeSeqNr parseHoldingID(String hid);
    public CodeSeqNr parseUPIN(String upin);
    public String woredaFromCSA(Connection con, String csaCode) throws SQLException;
    public boolean isParcelCodeVoid(String upin)  throws Exception;
    public void initialize(UserSession uc, Connection con) throws Exception;
    public CodeSeqNr createNewHoldingCode(String kebeleID, HashSet<String> alreadyCreated) throws Exception;
    public CodeSeqNr createNewParcelCode(String kebeleID, String holdingCode, HashSet<String> alreadyCreated) throws Exception;
    
    public CodeSeqNr createTransactionNewHoldingCode(String transactionID, String kebeleID) throws Exception;
    public CodeSeqNr createTransactionNewParcelCode(String transactionID, String kebeleID, String holdingUID) throws Exception;
    public void voidUpin(String upin, String txuid) throws Exception;
    public void voidHid(String hid, String txuid) throws Exception;
    public CodeSeqNr changeParcelHolding(String transactionID, String parcelUID, String oldHoldingUID, String newHoldingUID) throws Exception;
    
    public String kebleIDOfParcelCode(String parcelCode) throws Exception;
    public String kebeleIDOfHoldingCode(String holdingCode) throws Exception;
    public String woredaIDOfKebeleID(String kid) throws Exception;
    public String zoneIDOfWoredaID(String woredaID) throws Exception;
    public String regionIDoFZoneID(String zoneID) throws Exception;
    
    /**
     * Subclasses still supply parsing, splitting and creation; this class covers only
     * initialization, the "new" marker test and the void tables.
     */
    public abstract static class VoidableCodeServiceBase implements CodeService{
        protected UserSession session;
        protected Connection con;
        /**
         * Declares no checked exception, narrowing the interface's throws Exception.
         */
        public void initialize(UserSession uc,Connection con) {
            this.session = uc;
            this.con = con;
        }
        
        protected boolean isHidVoid(String hid) throws SQLException{
            PreparedStatement ps = con.prepareStatement("Select count(*) from nrlais_inventory.void_holding_id where hid=?");
            ps.setString(1, hid);
            // Listing ps as a resource closes it with the result set, even when executeQuery
            // throws. rs.next() goes unchecked because count(*) returns exactly one row.
            try(ps; ResultSet rs = ps.executeQuery()){
                rs.next();
                return rs.getInt(1)>0;
            }
        }

        @Override
        public boolean isParcelCodeVoid(String upin) throws SQLException {
            PreparedStatement ps = con.prepareStatement("Select count(*) from nrlais_inventory.void_upin where upin=?");
            ps.setString(1, upin);
            try(ps; ResultSet rs = ps.executeQuery()){
                rs.next();
                return rs.getInt(1)>0;
            }
        }

        @Override
        public boolean isNewHoldingCode(String code) {
            return code.indexOf("new")!=-1;
        }

        @Override
        public boolean isNewParcelCode(String code) {
            return code.indexOf("new")!=-1;
        }

        @Override
        public void voidUpin(String upin, String txuid) throws SQLException {
            // The ?::uuid cast makes the database parse txuid as a UUID, so a malformed
            // transaction id fails the insert with SQLException.
            PreparedStatement p = con.prepareStatement("insert into nrlais_inventory.void_upin(upin,txuid) values (?,?::uuid)");
            p.setString(1,upin);
            p.setString(2,txuid);
            try (p) { p.execute(); }

        }

        @Override
        public void voidHid(String hid, String txuid) throws SQLException {
            // After this insert, isHidVoid returns true for hid.
            PreparedStatement p = con.prepareStatement("insert into nrlais_inventory.void_holding_id(hid,txuid) values (?,?::uuid)");
            p.setString(1,hid);
            p.setString(2,txuid);
            try (p) { p.execute(); }
        }
    }
    
}
