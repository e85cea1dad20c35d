package com.elrelio.nrlais;

import com.elrelio.nrlais.worlais.WORLAISClientInterface;

/**
 * A signed-in user, kept in the HTTP session.
 */
public class UserSession {
    public String sessionID;
    public String userName;
    public WORLAISClientInterface worlaisSession;
    public String language;

    public UserSession(String sessionID, String userName, WORLAISClientInterface worlaisSession, String language) {
        this.sessionID = sessionID;
        this.userName = userName;
        this.worlaisSession = worlaisSession;
        this.language = language;
    }

    /**
     * "am-et", "om-et" or "ti-et"; any other choice is English, "en-us".
     */
    public String lang() {
        if ("am-et".equals(language) || "om-et".equals(language) || "ti-et".equals(language)) {
            return language;
        }
        return "en-us";
    }
}
