package com.elrelio.nrlais.controller;

import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.UserSession;
import com.elrelio.nrlais.model.IDName;
import com.elrelio.nrlais.model.SourceDocument;
import com.elrelio.nrlais.repo.MainFacade;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base of the page controllers: the signed-in session (IllegalStateException when there is
 * none), its MainFacade and the texts pages show.
 */
public class ViewControllerBase {
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    public UserSession session;
    public MainFacade mainFacade;

    public ViewControllerBase(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        session = Startup.getSessionByRequest(request);
        mainFacade = new MainFacade(session);
    }

    /**
     * The name of the code list entry in the session's language; empty for an unknown id.
     */
    public String lookupText(String table, int id) throws SQLException {
        IDName n = mainFacade.getLookup(table, id);
        return n == null ? "" : n.name.text(session.lang());
    }

    public String sexText(int sex) throws SQLException {
        return lookupText("static.sex", sex);
    }

    public String maritalStatusText(int status) throws SQLException {
        return lookupText("nrlais_sys.t_cl_maritalstatus", status);
    }

    public String roleText(int role) throws SQLException {
        return lookupText("static.family_role", role);
    }

    public String adminSourceText(int sourceType) throws SQLException {
        return lookupText("nrlais_sys.t_cl_adminsourcetype", sourceType);
    }

    /**
     * Age in whole years today of someone born at the given epoch milliseconds.
     */
    public int age(long dateOfBirth) {
        LocalDate born = Instant.ofEpochMilli(dateOfBirth).atZone(ZoneId.systemDefault()).toLocalDate();
        return Period.between(born, LocalDate.now()).getYears();
    }

    /**
     * A link that opens the document's file; empty without a document.
     */
    public String showDocumentLink(SourceDocument doc) {
        if (doc == null || doc.uid == null) {
            return "";
        }
        String text = doc.refText == null || doc.refText.isEmpty() ? "Document" : doc.refText;
        return "<a href=\"" + request.getContextPath() + "/api/document?uid=" + StringEscapeUtils.escapeHtml4(doc.uid)
                + "\" target=\"_blank\">" + StringEscapeUtils.escapeHtml4(text) + "</a>";
    }
}
