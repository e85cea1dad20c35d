/*
 * Holds one Holding with its Parcels, and on each parcel its Rights and Restrictions, each of
 * which can carry its Party. Records point to each other both by UID fields and by object
 * references; e.g. a Right has both partyUID and party. The CONTENT_ bits choose how deep a read
 * goes, and getHolders walks the loaded parcels to collect holding rights.
 */
package com.elrelio.nrlais.model;

import com.elrelio.nrlais.util.RationalNum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A holding with its parcels; each parcel with its rights, restrictions and their parties.
 */
public class LADM {
    /**
     * Bits of contentDepth: what is read besides the record itself. 63 reads everything.
     */
    public static final int CONTENT_PARCELS = 1;
    /**
     * Powers of two, so depths combine by OR: CONTENT_PARCELS | CONTENT_RIGHTS is 3, and all six
     * together make 63.
     */
    public static final int CONTENT_RIGHTS = 2;
    public static final int CONTENT_PARTIES = 4;
    public static final int CONTENT_RESTRICTIONS = 8;
    public static final int CONTENT_GEOMETRY = 16;
    public static final int CONTENT_GUARDIAN = 32;

    public Holding holding;

    public LADM() {
    }

    public LADM(Holding holding) {
        this.holding = holding;
    }

    public static class Holding extends NRLAISTransactionEntity {
        public String holdingUID;
        public String uhid;
        public int holdingSeqNo;
        public int holdingType;
        public String notes;
        public List<Parcel> parcels = new ArrayList<>();

        /**
         * One holding right per party, over all parcels, in parcel order.
         */
        public List<Right> getHolders() {
            List<Right> ret = new ArrayList<>();
            HashSet<String> parties = new HashSet<>();
            for (Parcel p : parcels) {
                for (Right r : p.rights) {
                    // parties.add is false for a party already seen, so a party with rights on
                    // several parcels is listed once, with the right on its first parcel. E.g.
                    // party X on parcels A and B plus party Y on B gives X's right from A and Y's
                    // right. Rent rights are skipped.
                    if (r.rightType == Right.RIGHT_HOLDING && parties.add(r.partyUID)) {
                        ret.add(r);
                    }
                }
            }
            return ret;
        }
    }

    public static class Parcel extends NRLAISTransactionEntity {
        public String parcelUID;
        public String holdingUID;
        public String upid;
        public int seqNo;
        public double areaGeom;
        public int landUse;
        public int mreg_actype;
        public int mreg_acyear;
        public String adjudicationID;
        /**
         * EWKT, SRID 20137.
         */
        public String geometry;
        public List<Right> rights = new ArrayList<>();
        public List<Restriction> restrictions = new ArrayList<>();
    }

    public static class Party extends NRLAISTransactionEntity {
        public static final int PARTY_TYPE_NATURAL = 1;

        public String partyUID;
        public String holdingUID;
        /**
         * A new party is a natural person unless set otherwise.
         */
        public int partyType = PARTY_TYPE_NATURAL;
        public String name1;
        public String name2;
        public String name3;
        public int sex;
        public long dateOfBirth;
        public int maritalstatus;
        public int mreg_familyrole;
        public String guardianUID;
        public Party guardian;

        public String getFullName() {
            StringBuilder b = new StringBuilder();
            // Non-empty names are joined with one space; e.g. "A", null, "C" gives "A C", and no
            // names give an empty string.
            for (String n : new String[]{name1, name2, name3}) {
                if (n != null && !n.isEmpty()) {
                    b.append(b.length() == 0 ? "" : " ").append(n);
                }
            }
            return b.toString();
        }
    }

    public static class Right extends NRLAISTransactionEntity {
        public static final int RIGHT_HOLDING = 1;
        public static final int RIGHT_RENT = 2;

        public String rightUID;
        public String holdingUID;
        public String parcelUID;
        public String partyUID;
        public int rightType = RIGHT_HOLDING;
        /**
         * Defaults to 1/1, the whole share.
         */
        public RationalNum share = new RationalNum(1, 1);
        public long startLeaseDate;
        public long endLeaseDate;
        public double leaseAmount;
        public Party party;
    }

    public static class Restriction extends NRLAISTransactionEntity {
        public String restrictionUID;
        public String holdingUID;
        public String parcelUID;
        public String partyUID;
        public int restrictionType;
        public long startDate;
        public long endDate;
        public double amount;
        public Party party;
    }
}
