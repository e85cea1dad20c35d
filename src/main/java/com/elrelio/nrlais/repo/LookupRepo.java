/*
 * Serves id and name lookup lists by table name. Most tables are read through RepoBase helpers. A
 * few fixed lists are built in memory by StaticLookup subclasses and registered in staticLookups
 * under pseudo-table names starting with static. Each static list is created on the first getAll
 * or get call, and that same list is returned on every later call.
 */
package com.elrelio.nrlais.repo;

import com.elrelio.nrlais.model.IDName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LookupRepo extends RepoBase {

	/**
	 * Replaces the database reads with a list that each subclass fills in loadItems. Both
	 * accessors are synchronized on the instance, so the lazy null check and assignment inside
	 * loadItems cannot run twice at once.
	 */
	static abstract class StaticLookup extends LookupRepo {
		public StaticLookup(String table) {
			super(table);
		}

		protected abstract void loadItems();

		/**
		 * Null until loadItems first runs. Afterwards the one list is shared, so a caller that
		 * changes the list returned by getAll changes it for all later callers.
		 */
		protected List<IDName> items = null;

		@Override
		public synchronized List<IDName> getAll(Connection con) throws SQLException {
			loadItems();
			return items;
		}

		/**
		 * Scans the list in order and returns the first entry with a matching id, or null when
		 * none matches.
		 */
		@Override
		public synchronized IDName get(Connection con, int id) throws SQLException {
			loadItems();
			for (IDName n : items) {
				if (n.id == id) {
					return n;
				}
			}
			return null;
		}
	}

	static LookupRepo sexLookup = new StaticLookup("static.sex") {
		@Override
		protected void loadItems() {
			if (items == null) {
				items = new ArrayList<IDName>();
				items.add(new IDName(1, "Male", "ወንድ", "Dhiira", "ተባ"));
				items.add(new IDName(2, "Female", "ሴት", "Dhalaa", "አነ"));
				items.add(new IDName(3, "Unknown", "የማይታወቅ", "Unknown", "የማይታወቅ"));
			}
		}
	};
	/**
	 * Ids need not be contiguous or sorted, since get searches by value rather than by position.
	 */
	static LookupRepo familyRoleLookup = new StaticLookup("static.family_role") {
		@Override
		protected void loadItems() {
			if (items == null) {
				items = new ArrayList<IDName>();
				items.add(new IDName(1, "Husband", "ባል", "Abbaa Mana (Dhirsa)", "ሰብአይ"));
				items.add(new IDName(2, "Wife", "ሚስት", "Hadha Mana (Niitii)", "ሰበይቲ"));
				items.add(new IDName(6, "Independent Male Holder", "ወንደላጤ", "Abbaa Manatiin Hoganama", "ብዓል-እንዳ"));
				items.add(new IDName(5, "Independent Female Holder", "ሰተላጤ", "Hadha Manatiin Hoganama", "ብዓልት-እንዳ"));
			}
		}
	};

	/**
	 * These entries use the single-name IDName constructor, unlike the four-name entries of the
	 * sex and family role lists.
	 */
	static LookupRepo restrictiveInterestLookup = new StaticLookup("static.restrictive_interest") {
		@Override
		protected void loadItems() {
			if (items == null) {
				items = new ArrayList<IDName>();
				items.add(new IDName(11, "Court Restraining Order"));
				items.add(new IDName(12, "Revenue Authority Restraining Order"));
				items.add(new IDName(4, "Mortgage"));
				items.add(new IDName(19, "Other Restrictions"));
			}
		}
	};

	static LookupRepo servitudeLookup = new StaticLookup("static.servitude") {
		@Override
		protected void loadItems() {
			if (items == null) {
				items = new ArrayList<IDName>();
				items.add(new IDName(3, "Right of Way"));
				items.add(new IDName(6, "Irregation Route"));
				items.add(new IDName(9, "Other Servitude/Easement"));
			}
		}
	};

	/**
	 * Maps a table name to its static lookup and is filled in the static block below, keyed by
	 * each instance's own table field.
	 */
	static HashMap<String, LookupRepo> staticLookups = new HashMap<String, LookupRepo>();

	static {
		staticLookups.put(sexLookup.table, sexLookup);
		staticLookups.put(familyRoleLookup.table, familyRoleLookup);
		staticLookups.put(restrictiveInterestLookup.table, restrictiveInterestLookup);
		staticLookups.put(servitudeLookup.table, servitudeLookup);
	}

	/**
	 * Lookup repos are built without a user session. table is the source name passed to the
	 * RepoBase helpers.
	 */
	public LookupRepo(String table) {
		super(null);
		this.table = table;
	}

	/**
	 * Names of the available lookup tables, mixing the static pseudo-tables with nrlais_sys
	 * code-list tables.
	 */
	public static final String lookupTables[] = { "static.sex", "static.family_role",
			"nrlais_sys.t_cl_landusetype", "nrlais_sys.t_cl_acquisitiontype",
			"nrlais_sys.t_cl_maritalstatus", "nrlais_sys.t_cl_organizationtype", "static.restrictive_interest",
			"nrlais_sys.t_cl_holdingtype", "static.servitude" };

	String table;

	/**
	 * Loads every row of the table as an IDName through the RepoBase helper.
	 */
	public List<IDName> getAll(Connection con) throws SQLException {
		return super.loadIDDescriptionRecord(con, table, IDName.class);
	}

	/**
	 * Fetches a single row by id through the RepoBase helper.
	 */
	public IDName get(Connection con, int id) throws SQLException {
		return super.getIDName(con, table, IDName.class, id);
	}

}
