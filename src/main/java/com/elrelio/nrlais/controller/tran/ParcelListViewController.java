/*
 * Backs a parcel list view. The constructor reads display options from the JSON request parameter
 * "setting", and it reads parcel rows from the request body only for POST requests. The item*
 * methods then turn one row into display strings. Each item* method returns an empty string when
 * the row or its parcel is null, so a view can call them on any row without checking first.
 */
package com.elrelio.nrlais.controller.tran;

import com.google.gson.reflect.TypeToken;
import com.elrelio.nrlais.Startup;
import com.elrelio.nrlais.controller.ViewControllerBase;
import com.elrelio.nrlais.model.tran.ParcelItem;
import com.elrelio.nrlais.util.GSONUtil;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;

public class ParcelListViewController extends ViewControllerBase {

    /**
     * Display options decoded from the setting parameter; an empty or missing parameter yields an
     * instance with exactly these defaults.
     */
    public static class Settings {

        public String containerEl = "";
        public boolean allowExisting = true;
        public boolean allowNew = false;
        public boolean idDoc = false;
        public boolean edit = false;
        public boolean delete = false;
        public boolean split = false;
        public boolean select=false;
        public boolean mapLink=false;
    }

    public Settings setting;

    /**
     * A non-POST request gets an empty array here, so callers then see zero rows rather than null.
     */
    ParcelItem[] parcelItems = null;

    public ParcelListViewController(HttpServletRequest request, HttpServletResponse response) throws DecoderException, IOException {
        super(request, response);
        String s = request.getParameter("setting");
        if (StringUtils.isEmpty(s)) {
            setting = new Settings();
        } else {
            setting = GSONUtil.getAdapter(Settings.class).fromJson(s);
        }
        if ("POST".equals(request.getMethod())) {
            // The read is given the element type ParcelItem and its result is cast to an array, so
            // it must return a ParcelItem[] or the cast throws ClassCastException.
            parcelItems = (ParcelItem[]) Startup.readPostedArrayObject(request, new TypeToken<ParcelItem>() {
            }.getType());
        } else {
            parcelItems = new ParcelItem[0];

        }
    }

    public ParcelItem[] items() {
        return parcelItems;
    }

    public String itemSeqNo(ParcelItem item) throws Exception {
        if (item == null || item.parcel == null) {
            return "";
        }
        // The number is fetched from mainFacade by the parcel's upid, not taken from any field of
        // the item.
        return mainFacade.getParcelNo(item.parcel.upid);
    }

    public String itemArea(ParcelItem item) throws SQLException {
        if (item == null || item.parcel == null) {
            return "";
        }
        // Double.toString prints 1250.5 as "1250.5" but switches to exponent form from 10^7, so
        // 12000000.0 shows as "1.2E7".
        return Double.toString(item.parcel.areaGeom);
    }

    public String itemLandUse(ParcelItem item) throws SQLException {
        if (item == null || item.parcel == null) {
            return "";
        }
        return lookupText("nrlais_sys.t_cl_landusetype", item.parcel.landUse);
    }

    public String itemAcqusitionType(ParcelItem item) throws SQLException {
        if (item == null || item.parcel == null) {
            return "";
        }
        return lookupText("nrlais_sys.t_cl_acquisitiontype", item.parcel.mreg_actype);
    }

    public String itemAcqusitionYear(ParcelItem item) {
        if (item == null || item.parcel == null) {
            return "";
        }
        return Integer.toString(item.parcel.mreg_acyear);
    }
}
