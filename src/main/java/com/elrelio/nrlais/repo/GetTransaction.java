/*
 * Reads land-administration transactions and their related records from the database. These
 * include a transaction row by uid or by kebele and sequence number, its admin source documents,
 * its status-flow history, the chain of earlier transactions behind a holding, and the holdings a
 * transaction took in or produced. Row-to-object mapping for transactions is shared through
 * loadTranInfoFromResultSet. Full transaction details come from a type-specific TransactionHandler
 * chosen by createTransactionHandler. Every query runs on the caller's connection, which these
 * methods never close.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.LATransaction;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.tran.BoundaryCorrectionTransactionHandler;
import com.elrelio.nrlais.tran.CertificateTransactionHandler;
import com.elrelio.nrlais.tran.ConsolidationTransactionHandler;
import com.elrelio.nrlais.tran.DataMigrationTransactionHandler;
import com.elrelio.nrlais.tran.DivorceTransactionHandler;
import com.elrelio.nrlais.tran.ExOfficioTransactionHandler;
import com.elrelio.nrlais.tran.ExchangeTransactionHandler;
import com.elrelio.nrlais.tran.ExpropriationTransactionHandler;
import com.elrelio.nrlais.tran.GiftTransactionHandler;
import com.elrelio.nrlais.tran.InheritanceTransactionHandler;
import com.elrelio.nrlais.tran.ReallocationTransactionHandler;
import com.elrelio.nrlais.tran.RentTransactionHandler;
import com.elrelio.nrlais.tran.RestrictiveInterestTransactionHandler;
import com.elrelio.nrlais.tran.ServitudeTransactionHandler;
import com.elrelio.nrlais.tran.SimpleCorrectionHandler;
import com.elrelio.nrlais.tran.SpecialCaseTransactionHandler;
import com.elrelio.nrlais.tran.SplitTransactionHandler;
import com.elrelio.nrlais.tran.TransactionHandler;
import com.elrelio.nrlais.util.EthiopianCalendar;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class GetTransaction extends RepoBase {
	public GetTransaction(UserSession session) {
		super(session);
	}

	/**
	 * Maps the stored transactiontype code to a new handler instance. Codes 1 and 2 share the
	 * inheritance handler. Any code without a case, for example 0 or 16, reaches the
	 * IllegalArgumentException, so a new transaction type needs a case here before get or
	 * getBySeqNo can load its detail.
	 */
	public static TransactionHandler createTransactionHandler(int transactionType) {
		switch (transactionType) {
		case 1:
		case 2:
			return new InheritanceTransactionHandler();
		case 3:
			return new DivorceTransactionHandler();
		case 4:
			return new GiftTransactionHandler();
		case 5:
			return new ExchangeTransactionHandler();
		case 6:
			return new ExpropriationTransactionHandler();
		case 7:
			return new ReallocationTransactionHandler();
		case 8:
			return new SpecialCaseTransactionHandler();
		case 9:
			return new RentTransactionHandler();
		case 10:
			return new ServitudeTransactionHandler();
		case 11:
			return new RestrictiveInterestTransactionHandler();
		case 12:
			return new SplitTransactionHandler();
		case 13:
			return new ConsolidationTransactionHandler();
		case 14:
			return new BoundaryCorrectionTransactionHandler();
		case 15:
			return new SimpleCorrectionHandler();
		case 17:
			return new CertificateTransactionHandler();
		case 18:
			return new ExOfficioTransactionHandler();
		case 100:
			return new DataMigrationTransactionHandler();
		}
		throw new IllegalArgumentException("Transaction handler not defined for transaction type:" + transactionType);
	}

	/**
	 * Returns null when no row has this uid. The statement and result set are closed before any
	 * detail is loaded, so the handler's getData runs its own queries on the same connection. With
	 * includeDetail false, data is left unset.
	 */
	public LATransaction get(Connection con, String uid, boolean includeDetail) throws SQLException {
		LATransaction ret = null;
		// The ?::uuid cast turns the text parameter into a uuid inside the query, so uid must be a
		// well-formed uuid string or the query raises SQLException.
		String sql = "Select * from nrlais_inventory.t_transaction where uid=?::uuid";
		PreparedStatement p = con.prepareStatement(sql);
		p.setString(1, uid);

		try (p; ResultSet rs = p.executeQuery()) {
			if (rs.next()) {
				ret = new LATransaction();
				loadTranInfoFromResultSet(rs, ret);
			} else {
				return ret;
			}
		}

		if (includeDetail) {
			ret.data = createTransactionHandler(ret.transactionType).getData(this.session, con, uid);
		}
		return ret;
	}

	/**
	 * Returns null when no admin source row has docuid. With includeImage, the bytes are read from
	 * the configured docFolder (default data/docFolder) joined with the document uid. A missing
	 * file leaves fileImage unset rather than failing, while a read error surfaces as IOException.
	 */
	public SourceDocument getDocument(Connection con, String docuid, boolean includeImage)
			throws SQLException, IOException {
		PreparedStatement p = con
				.prepareStatement("Select * from nrlais_inventory.t_adminsource where uid=?::uuid");
		p.setString(1, docuid);

		try (p; ResultSet rs = p.executeQuery()) {
			if (rs.next()) {
				SourceDocument ret = new SourceDocument();
				ret.uid = rs.getString("uid");
				populateNRLAISEntityFields(rs, ret);
				ret.notes = rs.getString("notes");
				ret.sourceType = rs.getInt("adminsourcetype");
				ret.refText = rs.getString("adminsourceref");
				ret.archiveType = rs.getInt("adminsourcearchivetype");
				ret.description = rs.getString("adminsourcedescription");
				ret.txuid = rs.getString("txuid");
				ret.mimeType = rs.getString("mimetype");
				ret.voidStatus = rs.getBoolean("voidstatus");
				if (includeImage) {
					String folder = Startup.getAppConfig("docFolder", "data/docFolder");
					File f = new File(folder + "/" + docuid);
					if (f.exists()) {
						ret.fileImage = FileUtils.readFileToByteArray(f);
					}
				}
				return ret;
			} else {
				return null;
			}
		}
	}

	/**
	 * Copies the current row of a t_transaction result set into ret, so callers must already have
	 * advanced rs onto a row. time stores txdate as milliseconds since the epoch.
	 */
	private void loadTranInfoFromResultSet(ResultSet rs, LATransaction ret) throws SQLException {
		populateNRLAISEntityFields(rs, ret);
		ret.transactionUID = rs.getString("uid");
		ret.notes = rs.getString("notes");
		ret.transactionType = rs.getInt("transactiontype");
		ret.status = rs.getInt("txstatus");
		ret.year = rs.getInt("txyear");
		ret.seqNo = rs.getInt("txseqnr");
		ret.time = rs.getDate("txdate").getTime();
		ret.syssessionid = rs.getString("syssessionid");
		ret.spatialTask = rs.getInt("spatialtask");
	}

	/**
	 * Finds a transaction by nrlais_kebeleid and txseqnr; if several rows match, only the first
	 * one returned is used. Details are then loaded by the uid read from that row, the same way
	 * get does it.
	 */
	public LATransaction getBySeqNo(Connection con, String kebeleID, int seqNo, boolean includeDetail)
			throws SQLException {
		LATransaction ret = null;
		PreparedStatement p = con.prepareStatement(
				"Select * from nrlais_inventory.t_transaction where nrlais_kebeleid=? and txseqnr=?");
		p.setString(1, kebeleID);
		p.setInt(2, seqNo);
		try (p; ResultSet rs = p.executeQuery()) {
			if (rs.next()) {
				ret = new LATransaction();
				loadTranInfoFromResultSet(rs, ret);
			} else {
				return ret;
			}
		}

		if (includeDetail) {
			ret.data = createTransactionHandler(ret.transactionType).getData(this.session, con, ret.transactionUID);
		}
		return ret;
	}

	static SimpleDateFormat flowDateF = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * Returns the status changes of one transaction, highest flowseq first; a txuid with no flow
	 * rows yields an empty list.
	 */
	List<LATransaction.TranactionFlow> getTransactionFlow(Connection con, String txuid) throws SQLException {
		List<LATransaction.TranactionFlow> ret = new ArrayList<LATransaction.TranactionFlow>();

		PreparedStatement p = con.prepareStatement(
				"Select * from nrlais_inventory.t_transaction_flow where txuid=?::uuid order by flowseq desc");
		p.setString(1, txuid);
		try (p; ResultSet rs = p.executeQuery()) {
			while (rs.next()) {
				LATransaction.TranactionFlow f = new LATransaction.TranactionFlow();
				populateNRLAISEntityFields(rs, f);

				f.uid = rs.getString("uid");
				f.notes = rs.getString("notes");
				f.oldState = rs.getInt("oldstatus");
				f.newState = rs.getInt("newstatus");
				// syscreatedate is read after populateNRLAISEntityFields has filled the entity
				// fields, converted with EthiopianCalendar and labelled with an (EC) suffix.
				f.timeStr = EthiopianCalendar.ToEth(f.syscreatedate).toString() + " (EC)";
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * Builds the chain of transactions behind a holding, newest first. Without tranUID the current
	 * inventory holding is loaded; with one, the holding is loaded through getByTx for that
	 * transaction. A missing holding gives an empty list. Example: a holding made by T3, where T3
	 * archived one historic row whose sourcetx is T2, gets T2 appended. If T2 archived two rows,
	 * the walk stops with [T3, T2].
	 */
	public List<LATransaction> getHoldingHistory(Connection con, String tranUID, String holdingUID)
			throws SQLException, IOException {
		LADM h = null;
		if (tranUID == null) {
			h = new GetLADM(this.session, "nrlais_inventory").get(con, holdingUID, 1);
		} else {
			h = new GetLADM(this.session, null).getByTx(con, tranUID, holdingUID);
		}

		List<LATransaction> ret = new ArrayList<LATransaction>();
		if (h == null) {
			return ret;
		}
		LATransaction tran = get(con, h.holding.sourcetxuid, false);
		ret.add(tran);
		// follow the chain back while each transaction has exactly one source transaction
		while (true) {
			PreparedStatement p = con
					.prepareStatement("Select sourcetx from nrlais_historic.t_holdings where archivetx=?::uuid");
			p.setString(1, tran.transactionUID);
			String sourceTx = null;
			// Counts matching rows but stops reading at the second, since only zero, exactly one
			// or more than one matters to the loop.
			int nrec = 0;
			try (p; ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					sourceTx = rs.getString(1);
					if (++nrec > 1) {
						break;
					}
				}
			}
			if (nrec > 0) {
				tran = get(con, sourceTx, false);
				// Several source rows leave no single predecessor, and a null means no transaction
				// row exists for sourcetx. Either case ends the walk without appending.
				if (nrec > 1 || tran == null) {
					break;
				}
				ret.add(tran);
			} else {
				break;
			}
		}
		return ret;
	}

	/**
	 * Lists the holdings a transaction took as input. For a committed transaction, the ids are the
	 * inventoryid values of historic rows whose archivetx is this transaction. Otherwise they are
	 * inventory holdings whose currenttxuid still points at it.
	 */
	List<String> getTransactionInputHoldings(Connection con, String transactionUID) throws SQLException {
		LATransaction tran = get(con, transactionUID, false);
		List<String> ret = new ArrayList<String>();
		if (tran.isCommited()) {
			PreparedStatement p = con
					.prepareStatement("Select inventoryid from nrlais_historic.t_holdings where archivetx=?::uuid");
			p.setString(1, transactionUID);
			try (p; ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
		} else {
			PreparedStatement p = con
					.prepareStatement("Select uid from nrlais_inventory.t_holdings where currenttxuid=?::uuid");
			p.setString(1, transactionUID);
			try (p; ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
		}
		return ret;
	}

	/**
	 * Lists the holdings a transaction produced. When committed, the result joins current
	 * inventory holdings with this sourcetxuid and historic rows with this sourcetx, so outputs
	 * that have since moved to the historic schema still appear. Before commit, the result is
	 * transaction-schema holdings whose editstatus is one of the listed codes.
	 */
	List<String> getTransactionOutputHoldings(Connection con, String transactionUID) throws SQLException {
		LATransaction tran = get(con, transactionUID, false);
		List<String> ret = new ArrayList<String>();
		if (tran.isCommited()) {
			PreparedStatement p = con
					.prepareStatement("Select uid from nrlais_inventory.t_holdings where sourcetxuid=?::uuid");
			p.setString(1, transactionUID);
			try (ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
			// Closed by hand rather than as a try resource because p is reassigned below and so is
			// not effectively final.
			p.close();

			p = con.prepareStatement("Select inventoryid from nrlais_historic.t_holdings where sourcetx=?::uuid");
			p.setString(1, transactionUID);
			try (ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
			p.close();
		} else {
			PreparedStatement p = con.prepareStatement(
					"Select uid from nrlais_transaction.t_holdings where editstatus in ('n','u','i') and currenttxuid=?::uuid");
			p.setString(1, transactionUID);
			try (p; ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
		}
		return ret;
	}

	public static final double OVERLAP_TOL = 0.0001;
	public static final double GRID_TOL = 0.01;
}
