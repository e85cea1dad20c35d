/*
 * Describes one parcel in a transfer: UID, area, rational share, a split flag and an optional
 * right UID.
 */
package com.elrelio.nrlais.model.tran;

import com.elrelio.nrlais.util.RationalNum;

public class ParcelTransfer {
    public String parcelUID;
    public double area = 0;
    public RationalNum share = null;
    public boolean splitParcel = false;
    public String rightUID = null;
}
