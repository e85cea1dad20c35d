/*
 * Holds one LADM parcel as a transaction item.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.model.LADM;

public class ParcelItem {
    public LADM.Parcel parcel;
}
