// Stand-in (stub) for the WORLAIS sign-in client, which is not part of this project; see the README.
package com.elrelio.nrlais.worlais;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.model.LADM;

import java.sql.Connection;
import java.util.UUID;

/**
 * Stand-in for the WORLAIS sign-in client, which is not part of this project. It takes any
 * non-empty user name and password, keeps the woreda given at login and answers the rest from
 * the login and the systemLevel setting. Every signed-in user has every role, and no minimum
 * parcel area is set.
 */
public class WORLAISClient implements WORLAISClientInterface {
    String sessionID;
    String userName;
    String woredaID;

    @Override
    public void login(String username, String password, String woredaId) throws Exception {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("User name and password are required");
        }
        userName = username;
        woredaID = woredaId;
        sessionID = UUID.randomUUID().toString();
    }

    @Override
    public String getWIPSSessionID() {
        return sessionID;
    }

    @Override
    public int getRole() {
        return 1;
    }

    @Override
    public boolean isOffier() {
        return true;
    }

    @Override
    public boolean isExpert() {
        return true;
    }

    @Override
    public boolean isSupper() {
        return true;
    }

    @Override
    public boolean isAdmin() {
        return true;
    }

    @Override
    public String getUserFullName(String loginUserNameOrNull) {
        return loginUserNameOrNull == null ? userName : loginUserNameOrNull;
    }

    @Override
    public double getMinAreaConfig(Connection con, LADM ladm) {
        return 0;
    }

    @Override
    public String getWoredaID(Connection con) {
        return woredaID;
    }

    @Override
    public String getLevel(Connection con) {
        return Startup.getAppConfig("systemLevel", "WORLAIS");
    }

    @Override
    public void runCheck(String checkName) {
    }
}
