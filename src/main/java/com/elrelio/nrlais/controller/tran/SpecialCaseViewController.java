/*
 * Supplies a special-case transaction view. It hands SpecialCaseTransactionData and the fixed code
 * 8 to TransactionViewController, and when data is loaded it also fetches the kebele and its
 * woreda by the transaction's kebele id. The other methods read the loaded data, returning "" for
 * a missing document or an unnumbered parcel.
 */
package com.elrelio.nrlais.controller.tran;

import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.model.tran.SpecialCaseTransactionData;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpecialCaseViewController extends TransactionViewController<SpecialCaseTransactionData> {

    public SpecialCaseViewController(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super(request, response, SpecialCaseTransactionData.class, 8);
    }

    public SpecialCaseViewController(HttpServletRequest request, HttpServletResponse response, boolean loadData) throws Exception {
        super(request, response, SpecialCaseTransactionData.class, 8, loadData);
        if (loadData) {
            // Without a kebele id both lookups are skipped and kebele and woreda are left
            // untouched; the woreda is found through the woreda id looked up from the kebele id.
            if (tran.nrlais_kebeleid != null) {
                kebele = mainFacade.getKebele(tran.nrlais_kebeleid);
                woreda = mainFacade.getWoreda(mainFacade.getWoredaIDFromKebeleID(tran.nrlais_kebeleid));
            }
        }
    }

    public List<PartyItem> applicants() {
        return data.applicants;
    }

    @Override
    public String parcelNo(LADM.Parcel parcel) throws Exception {
        // A seqNo of 0 shows blank; any other value gets its displayed number from mainFacade by
        // upid.
        if (parcel.seqNo == 0) {
            return "";
        }
        return mainFacade.getParcelNo(parcel.upid);
    }

    public String claimResolutionText() {
        if (data.claimResolutionDoc == null) {
            return "";
        }
        return data.claimResolutionDoc.refText;
    }

    public String claimResolutionLink() {
        return this.showDocumentLink(data.claimResolutionDoc);
    }

    public String landHoldingText() {
        if (data.firtLevelLandHoldingBook == null) {
            return "";
        }
        return data.firtLevelLandHoldingBook.refText;
    }

    public String landHoldingLink() {
        return this.showDocumentLink(data.firtLevelLandHoldingBook);
    }
}
