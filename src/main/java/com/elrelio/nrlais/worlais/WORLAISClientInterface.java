/*
 * Declares the client operations: login, role queries, user name lookup, reads of woreda ID, level
 * and an LADM's minimum area through a supplied connection, and running a named check.
 */
package com.elrelio.nrlais.worlais;

import com.elrelio.nrlais.model.LADM;

import java.io.IOException;
import java.sql.Connection;

public interface WORLAISClientInterface {
    String getWIPSSessionID();

    int getRole();

    boolean isOffier();

    boolean isExpert();

    boolean isSupper();

    boolean isAdmin();

    String getUserFullName(String loginUserNameOrNull);

    double getMinAreaConfig(Connection con, LADM ladm);

    String getWoredaID(Connection con);

    String getLevel(Connection con);

    void login(String username, String password, String woredaId) throws Exception;

    void runCheck(String checkName) throws IOException, Exception;
}
