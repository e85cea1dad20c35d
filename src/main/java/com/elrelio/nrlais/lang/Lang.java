/*
 * Holds translated UI text for three languages, each in its own key-to-text map filled once when
 * the class is first loaded. The static block reads 29 property files per language through
 * loadTable, which finds the target map with getTable and copies every property into it. tran
 * looks up a key in the map for the requested language and substitutes numbered {0}, {1}
 * placeholders with the given arguments. Keys that are missing, and languages other than am-et,
 * om-et and ti-et, fall back to the key itself, so untranslated text still renders.
 */
package com.elrelio.nrlais.lang;

import com.elrelio.nrlais.util.ResourceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class Lang {

    /**
     * These maps are written only during static initialisation; getTable returns them directly, so
     * a caller that changes a returned map changes what tran returns from then on.
     */
    static HashMap<String, String> am;
    static HashMap<String, String> om;
    static HashMap<String, String> ti;

    static {
        am = new HashMap<>();
        om = new HashMap<>();
        ti = new HashMap<>();
        // All loads share one try, so the first file that throws stops every load after it; the
        // maps keep what was read so far, the class still initialises, and keys from the skipped
        // files fall back to the key text.
        try {

            loadTable("boundary_correction_jsp_am", "am-et");
            loadTable("certificate_replacement_jsp_am", "am-et");
            loadTable("consolidation_jsp_am", "am-et");
            loadTable("full_boundary_correction_content_jsp_am", "am-et");
            loadTable("full_divorce_viewer_content_jsp_am", "am-et");
            loadTable("full_ex_officio_viewer_content_jsp_am", "am-et");
            loadTable("full_exchange_viewer_content_jsp_am", "am-et");
            loadTable("full_expropriation_viewer_content_jsp_am", "am-et");
            loadTable("gift_jsp_am", "am-et");
            loadTable("handlers_am", "am-et");
            loadTable("header_jsp_am", "am-et");
            loadTable("inheritance_jsp_am", "am-et");
            loadTable("lr_manipulator_jsp_am", "am-et");
            loadTable("miscellanious_jsp_am", "am-et");
            loadTable("parcel_jsp_am", "am-et");
            loadTable("party_jsp_am", "am-et");
            loadTable("reallocation_jsp_am", "am-et");
            loadTable("register_divorce_jsp_am", "am-et");
            loadTable("register_ex_officio_jsp_am", "am-et");
            loadTable("register_exchange_jsp_am", "am-et");
            loadTable("register_expropriation_jsp_am", "am-et");
            loadTable("rent_lease_jsp_am", "am-et");
            loadTable("restrictive_interest_jsp_am", "am-et");
            loadTable("servitude_jsp_am", "am-et");
            loadTable("simple_correction_jsp_am", "am-et");
            loadTable("special_case_jsp_am", "am-et");
            loadTable("split_jsp_am", "am-et");
            loadTable("transaction_search_result_jsp_am", "am-et");
            loadTable("transction_common_am", "am-et");

            loadTable("boundary_correction_jsp_ti", "ti-et");
            loadTable("certificate_replacement_jsp_ti", "ti-et");
            loadTable("consolidation_jsp_ti", "ti-et");
            loadTable("full_boundary_correction_content_jsp_ti", "ti-et");
            loadTable("full_divorce_viewer_content_jsp_ti", "ti-et");
            loadTable("full_ex_officio_viewer_content_jsp_ti", "ti-et");
            loadTable("full_exchange_viewer_content_jsp_ti", "ti-et");
            loadTable("full_expropriation_viewer_content_jsp_ti", "ti-et");
            loadTable("gift_jsp_ti", "ti-et");
            loadTable("handlers_ti", "ti-et");
            loadTable("header_jsp_ti", "ti-et");
            loadTable("inheritance_jsp_ti", "ti-et");
            loadTable("lr_manipulator_jsp_ti", "ti-et");
            loadTable("miscellanious_jsp_ti", "ti-et");
            loadTable("parcel_jsp_ti", "ti-et");
            loadTable("party_jsp_ti", "ti-et");
            loadTable("reallocation_jsp_ti", "ti-et");
            loadTable("register_divorce_jsp_ti", "ti-et");
            loadTable("register_ex_officio_jsp_ti", "ti-et");
            loadTable("register_exchange_jsp_ti", "ti-et");
            loadTable("register_expropriation_jsp_ti", "ti-et");
            loadTable("rent_lease_jsp_ti", "ti-et");
            loadTable("restrictive_interest_jsp_ti", "ti-et");
            loadTable("servitude_jsp_ti", "ti-et");
            loadTable("simple_correction_jsp_ti", "ti-et");
            loadTable("special_case_jsp_ti", "ti-et");
            loadTable("split_jsp_ti", "ti-et");
            loadTable("transaction_search_result_jsp_ti", "ti-et");
            loadTable("transction_common_ti", "ti-et");

            loadTable("boundary_correction_jsp_om", "om-et");
            loadTable("certificate_replacement_jsp_om", "om-et");
            loadTable("consolidation_jsp_om", "om-et");
            loadTable("full_boundary_correction_content_jsp_om", "om-et");
            loadTable("full_divorce_viewer_content_jsp_om", "om-et");
            loadTable("full_ex_officio_viewer_content_jsp_om", "om-et");
            loadTable("full_exchange_viewer_content_jsp_om", "om-et");
            loadTable("full_expropriation_viewer_content_jsp_om", "om-et");
            loadTable("gift_jsp_om", "om-et");
            loadTable("handlers_om", "om-et");
            loadTable("header_jsp_om", "om-et");
            loadTable("inheritance_jsp_om", "om-et");
            loadTable("lr_manipulator_jsp_om", "om-et");
            loadTable("miscellanious_jsp_om", "om-et");
            loadTable("parcel_jsp_om", "om-et");
            loadTable("party_jsp_om", "om-et");
            loadTable("reallocation_jsp_om", "om-et");
            loadTable("register_divorce_jsp_om", "om-et");
            loadTable("register_ex_officio_jsp_om", "om-et");
            loadTable("register_exchange_jsp_om", "om-et");
            loadTable("register_expropriation_jsp_om", "om-et");
            loadTable("rent_lease_jsp_om", "om-et");
            loadTable("restrictive_interest_jsp_om", "om-et");
            loadTable("servitude_jsp_om", "om-et");
            loadTable("simple_correction_jsp_om", "om-et");
            loadTable("special_case_jsp_om", "om-et");
            loadTable("split_jsp_om", "om-et");
            loadTable("transaction_search_result_jsp_om", "om-et");
            loadTable("transction_common_om", "om-et");

        } catch (Exception ex) {
            System.out.println("Error loading language files");
            ex.printStackTrace();
        }
    }

    /**
     * Files are merged into one map per language, so when two files of a language share a key the
     * one loaded later wins, e.g. a key in transction_common_am overrides the same key read
     * earlier from header_jsp_am.
     */
    static void loadTable(String file, String lang) throws IOException {
        HashMap<String, String> table = getTable(lang);
        // An unknown language code returns here before any file is read.
        if (table == null) {
            return;
        }

        Properties props = ResourceUtils.getLangFile(file);
        for (String k : props.stringPropertyNames()) {
            table.put(k, props.getProperty(k));
        }
    }

    public static HashMap<String, String> getTable(String lang) {
        // A null lang makes this switch throw NullPointerException, so both loadTable and tran
        // need a non-null code.
        switch (lang) {
            case "am-et":
                return am;
            case "om-et":
                return om;
            case "ti-et":
                return ti;
            default:
                return null;
        }
    }

    /**
     *
     * translate language key to string
     *
     * @param lang language ( am-et, om-et, ti-et )
     * @param textKey text key for translation
     * @param args format arguments
     * @return the translated text with the arguments substituted
     */
    public static String tran(String lang, String textKey, Object... args) {
        HashMap<String, String> table = getTable(lang);
        String text;
        // Fallback example: tran("am-et", "Save") returns "Save" when no am-et file defines that
        // key, and so does any call with an unknown language.
        if (table == null || !table.containsKey(textKey)) {
            text = textKey;
        } else {
            text = table.get(textKey);
        }

        // With no arguments the text is returned as it is, so slash-escaped brackets such as "/{"
        // are not unescaped in this case.
        if (args.length == 0) {
            return text;
        }
        if (args.length != 0) {

            // replace parameters
            String indexList[] = new String[args.length];
            for (int i = 0; i < indexList.length; i++) {
                // Placeholders are numbered from zero by argument position, e.g. three arguments
                // give {0}, {1} and {2}; a {3} in the text is then left unchanged.
                indexList[i] = "{" + i + "}";
            }

            // build replacement list
            String replist[] = new String[args.length];

            for (int i = 0; i < replist.length; i++) {
                // A null argument becomes an empty string rather than the text "null".
                if (args[i] == null) {
                    replist[i] = "";
                } else if (args[i] instanceof java.lang.String) {
                    replist[i] = (String) args[i];
                } else {
                    replist[i] = args[i].toString();
                }
            }
            // replaceEach makes a single pass, so a substituted value that itself contains "{1}"
            // is not replaced again; e.g. "Parcel {0} of {1}" with arguments (7, null) becomes
            // "Parcel 7 of ".
            text = StringUtils.replaceEach(text, indexList, replist);

            // unescape slash-escaped curly brackets, after the substitution so "/{0/}" stays "{0}"
            text = StringUtils.replaceEach(text, new String[]{"/{", "/}"}, new String[]{"{", "}"});
        }
        return text;

    }
}
