/*
 * Dispatches a manual change, named by a kind string and carried as JSON, to the executor
 * registered for that kind. A static map, filled once when the class loads, pairs each kind with
 * the class its JSON is parsed into and the executor that applies it. executeOperation looks the
 * kind up first, then loads the transaction by uid inside TransactionFacade.inTransaction, checks
 * its state and hands the parsed operation to the executor on the same connection.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.tran.ManualTransactionData;
import com.elrelio.nrlais.repo.lrop.LrOpExecDeleteHolding;
import com.elrelio.nrlais.repo.lrop.LrOpExecLockHolding;
import com.elrelio.nrlais.repo.lrop.LrOpExecSaveRestriction;
import com.elrelio.nrlais.util.GSONUtil;

import java.util.HashMap;

/**
 * Changes the working copies of a registered transaction by hand, one operation at a time, each
 * in one database transaction: lock_holding, remove_holding or save_restriction.
 */
public class ManualLRManipulatorFacade {
    /**
     * Gets the caller's connection, so whatever the executor writes falls in the same database
     * transaction as the load and state check.
     */
    public interface LROPExecutor<T> {
        Object doOperation(UserSession session, java.sql.Connection con, LATransaction tran, T op) throws Exception;
    }

    /**
     * The shared type parameter ties the JSON target class to the executor, so the parsed object
     * always has the type the executor takes even though the map stores Operation<?>.
     */
    static class Operation<T> {
        Class<T> opClass;
        LROPExecutor<T> executor;

        Operation(Class<T> opClass, LROPExecutor<T> executor) {
            this.opClass = opClass;
            this.executor = executor;
        }

        Object run(UserSession session, java.sql.Connection con, LATransaction tran, String json) throws Exception {
            return executor.doOperation(session, con, tran, GSONUtil.fromJson(opClass, json));
        }
    }

    /**
     * Written only in the static block below and only read afterwards; a kind missing from it is
     * rejected by executeOperation.
     */
    static final HashMap<String, Operation<?>> operations = new HashMap<>();

    static {
        operations.put("lock_holding", new Operation<>(ManualTransactionData.LrOpLockHolding.class, new LrOpExecLockHolding()));
        operations.put("remove_holding", new Operation<>(ManualTransactionData.LrOpRemoveHolding.class, new LrOpExecDeleteHolding()));
        operations.put("save_restriction", new Operation<>(ManualTransactionData.LrOpSaveRestriction.class, new LrOpExecSaveRestriction()));
    }

    UserSession session;

    public ManualLRManipulatorFacade(UserSession session) {
        this.session = session;
    }

    /**
     * Runs the operation of that kind, read from its JSON, on the registered transaction; returns
     * what the operation returns.
     */
    public Object executeOperation(String txuid, String kind, String json) throws Exception {
        Operation<?> op = operations.get(kind);
        if (op == null) {
            throw new IllegalArgumentException("Unknown operation:" + kind);
        }
        // The kind is looked up before inTransaction is called, so an unknown kind throws
        // IllegalArgumentException without any database work.
        return TransactionFacade.inTransaction(con -> {
            LATransaction tran = new TransactionRepo(session).loadTransaction(con, txuid);
            TransactionRepo.assertState(tran, kind, LATransaction.STATUS_REGISTERED);
            // The JSON is parsed only here, after the transaction is loaded and checked.
            return op.run(session, con, tran, json);
        });
    }
}
