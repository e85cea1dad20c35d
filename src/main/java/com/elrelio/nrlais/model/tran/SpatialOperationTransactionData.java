/*
 * Transaction data for a spatial operation on one parcel, with its adjacent parcels and the
 * applicants. Each parcel is named by a HoldingParcel that pairs its holding UID with its parcel
 * UID.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LATransaction;

import java.util.ArrayList;
import java.util.List;

public class SpatialOperationTransactionData extends LATransaction.TransactionData {
    /**
     * Identifies a parcel together with the holding it belongs to.
     */
    public static class HoldingParcel
    {
        public String holdingUID;
        public String parcelUID;
    }
    /**
     * Null until a target parcel is set; adjacent parcels start as an empty list.
     */
    public HoldingParcel parcel=null;
    public ArrayList<HoldingParcel> adjucentParcels=new ArrayList<>();
    public List<Applicant> applicants = new ArrayList<>();
}
