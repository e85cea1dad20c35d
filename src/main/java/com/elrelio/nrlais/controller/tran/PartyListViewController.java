/*
 * Backs a party list view in the same way as the parcel list. The constructor decodes display
 * options from the "setting" request parameter and reads posted party rows only on POST. The item*
 * methods then render one row's party, share and identity document as text. Every item* method
 * returns "" for a null row. The ones that read item.party expect it to be set, while share, idDoc
 * and guardian are each checked for null before use.
 */
package com.elrelio.nrlais.controller.tran;

import com.google.gson.reflect.TypeToken;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.controller.ViewControllerBase;
import com.elrelio.nrlais.model.LADM;
import com.elrelio.nrlais.model.tran.PartyItem;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;

public class PartyListViewController extends ViewControllerBase {

    public static class Settings {

        public boolean share = false;
        public boolean idDoc = false;
        public String containerEl = "";
        public boolean edit = false;
        public boolean delete = false;

        // -1 means unspecified
        public int partyType = -1;

        public boolean pom = false;
        public boolean representative = false;
        public boolean member = false;
        public boolean guardian = false;
        public boolean select = false;
        
    }

    public Settings setting;

    /**
     * Non-POST requests get an empty array, so items() then yields zero rows instead of null.
     */
    PartyItem[] partyItems = null;

    public PartyListViewController(HttpServletRequest request, HttpServletResponse response) throws DecoderException, IOException {
        super(request, response);
        String s = request.getParameter("setting");
        if (StringUtils.isEmpty(s)) {
            setting = new Settings();
        } else {
            setting = GSONUtil.getAdapter(Settings.class).fromJson(s);
        }
        if ("POST".equals(request.getMethod())) {
            // The posted body is read with element type PartyItem and the result is cast to
            // PartyItem[], so any other result type makes the cast throw ClassCastException.
            partyItems = (PartyItem[]) Startup.readPostedArrayObject(request, new TypeToken<PartyItem>() {
            }.getType());
        } else {
            partyItems = new PartyItem[0];

        }
    }
    
    /**
     * True for every partyType except 3 and LADM.Party.PARTY_TYPE_NATURAL, so the default of -1
     * (unspecified) also shows the organisation type.
     */
    public boolean showOrgType() {
        return (setting.partyType!=3 && setting.partyType!=LADM.Party.PARTY_TYPE_NATURAL );
    }

    public PartyItem[] items() {
        return partyItems;
    }

    public String itemName(PartyItem item) {
        if (item == null) {
            return "";
        }
        return item.party.getFullName();
    }

    public String itemSex(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        return sexText(item.party.sex);
    }

    public String itemAge(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        // The date of birth is passed to age and its int result is printed as plain digits, e.g.
        // 42 becomes "42".
        return Integer.toString(age(item.party.dateOfBirth));
    }

    public String itemMaritalStatus(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        return maritalStatusText(item.party.maritalstatus);
    }

    public String itemFamilyRole(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        return roleText(item.party.mreg_familyrole);
    }

    public String itemGuardian(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        // A party without a guardian shows blank instead of failing on getFullName.
        if (item.party.guardian ==null)
            return "";
        return item.party.guardian.getFullName();
    }

    public String itemShare(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        // share is an object reference here: null means no share was given and shows blank, and
        // any other value is shown through its toString.
        if (item.share ==null)
            return "";
        return item.share.toString();
    }

    public String itemIDType(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        if (item.idDoc==null)
            return "";
        // Both ID columns go blank together when the row has no identity document; this column
        // maps sourceType through adminSourceText, while itemIDRef shows refText as stored.
        return adminSourceText(item.idDoc.sourceType);
    }

    public String itemIDRef(PartyItem item) throws SQLException {
        if (item == null) {
            return "";
        }
        if (item.idDoc==null)
            return "";
        return item.idDoc.refText;
    }
}
