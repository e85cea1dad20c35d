/*
 * Prepares a page of one transaction type. It either loads the transaction named by tran_uid and
 * checks its type and data class, or builds a new transaction of that type with an empty data
 * object of dataClass.
 */
package com.elrelio.nrlais.controller.tran;

import com.elrelio.nrlais.controller.ViewControllerBase;
import com.elrelio.nrlais.model.KebeleInfo;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.WoredaInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page controller of a transaction of one type. With loadData the transaction named by the
 * tran_uid parameter is read with its data; else a new, empty one is shown.
 */
public class TransactionViewController<T extends LATransaction.TransactionData> extends ViewControllerBase {
    public LATransaction tran;
    public T data;
    public KebeleInfo kebele;
    public WoredaInfo woreda;

    /**
     * Shows a new transaction, because loadData defaults to false.
     */
    public TransactionViewController(HttpServletRequest request, HttpServletResponse response, Class<T> dataClass, int transactionType) throws Exception {
        this(request, response, dataClass, transactionType, false);
    }

    public TransactionViewController(HttpServletRequest request, HttpServletResponse response, Class<T> dataClass, int transactionType, boolean loadData) throws Exception {
        super(request, response);
        if (loadData) {
            String uid = request.getParameter("tran_uid");
            tran = mainFacade.getTransaction(uid, true);
            // A missing transaction, or one of another type such as type 5 asked for as 4, throws
            // IllegalArgumentException.
            if (tran == null || tran.transactionType != transactionType) {
                throw new IllegalArgumentException("No transaction of type " + transactionType + " found for:" + uid);
            }
            // cast throws ClassCastException when the stored data is not a T; null data passes and
            // leaves data null.
            data = dataClass.cast(tran.data);
        } else {
            tran = new LATransaction();
            tran.transactionType = transactionType;
            // dataClass needs a no-argument constructor; the new transaction's status stays 0,
            // STATUS_SAVED.
            data = dataClass.getDeclaredConstructor().newInstance();
        }
    }

    public String parcelNo(LADM.Parcel parcel) throws Exception {
        return mainFacade.getParcelNo(parcel.upid);
    }
}
