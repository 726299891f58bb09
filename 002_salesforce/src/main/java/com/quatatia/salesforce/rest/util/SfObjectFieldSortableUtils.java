/*
 * Classifies field type names by whether they can be sorted and by which parser name to use for
 * sorting. Two static lookup tables are filled on first use by their getters, and both query
 * methods read through those getters, so callers need no setup call first. Type names must match
 * the exact lowercase keys. Unknown names and names in other cases count as not sortable and have
 * no parser.
 */
package com.quatatia.salesforce.rest.util;

import java.util.HashMap;
import java.util.Map;

public class SfObjectFieldSortableUtils {

    private static final String STRING_TYPE = "string";
    private static final String ENCRYPTED_STRING_TYPE = "encryptedstring";
    private static final String BOOLEAN_TYPE = "boolean";
    private static final String CURRENCY_TYPE = "currency";
    private static final String DATE_TYPE = "date";
    private static final String TIME_TYPE = "time";
    private static final String DATE_TIME_TYPE = "datetime";
    private static final String EMAIL_TYPE = "email";
    private static final String PICKLIST_TYPE = "picklist";
    private static final String MULTIPICKLIST_TYPE = "multipicklist";
    private static final String DOUBLE_TYPE = "double";
    private static final String FLOAT_TYPE = "float";
    private static final String INTEGER_TYPE = "integer";
    private static final String PERCENT_TYPE = "percent";
    private static final String PHONE_TYPE = "phone";
    private static final String TEXTAREA_TYPE = "textarea";
    private static final String URL_TYPE = "url";

    /**
     * Null until the first getter call. The getter returns this same instance, so any change a
     * caller makes to the returned map affects every later lookup.
     */
    private static Map<String,Boolean> fieldsSortableMap;
    private static Map<String,String> fieldsSortableParserMap;

    public static Map<String, Boolean> getFieldsSortableMap() {
        if(fieldsSortableMap == null) {
            fieldsSortableMap = new HashMap<>();
        }
        // The map is filled only when it is empty, so a caller that clears the returned map gets
        // it refilled on the next call.
        if(fieldsSortableMap.isEmpty()) {
            fieldsSortableMap.put(STRING_TYPE,true);
            fieldsSortableMap.put(ENCRYPTED_STRING_TYPE,false);
            fieldsSortableMap.put(BOOLEAN_TYPE,true);
            fieldsSortableMap.put(CURRENCY_TYPE,true);
            fieldsSortableMap.put(DATE_TIME_TYPE,true);
            fieldsSortableMap.put(DATE_TYPE,true);
            fieldsSortableMap.put(TIME_TYPE,true);
            fieldsSortableMap.put(EMAIL_TYPE,true);
            fieldsSortableMap.put(PICKLIST_TYPE,true);
            fieldsSortableMap.put(MULTIPICKLIST_TYPE,false);
            fieldsSortableMap.put(DOUBLE_TYPE,true);
            fieldsSortableMap.put(FLOAT_TYPE,true);
            fieldsSortableMap.put(INTEGER_TYPE,true);
            fieldsSortableMap.put(PERCENT_TYPE,true);
            fieldsSortableMap.put(PHONE_TYPE,false);
            fieldsSortableMap.put(TEXTAREA_TYPE,true);
            fieldsSortableMap.put(URL_TYPE,true);
        }
        return fieldsSortableMap;
    }

    /**
     * Only numeric-like types, including boolean, date, time and datetime, get "quatatia-numeric".
     * The sortable types string, email, picklist, textarea and url have no entry.
     */
    public static Map<String,String> getFieldsSortableParserMap() {
        // Follows the same lazy, refill-when-empty pattern as the sortable map.
        if(fieldsSortableParserMap == null) {
            fieldsSortableParserMap = new HashMap<>();
        }
        if(fieldsSortableParserMap.isEmpty()) {
            fieldsSortableParserMap.put(BOOLEAN_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(CURRENCY_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(DATE_TIME_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(DATE_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(TIME_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(DOUBLE_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(FLOAT_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(INTEGER_TYPE, "quatatia-numeric");
            fieldsSortableParserMap.put(PERCENT_TYPE, "quatatia-numeric");
        }
        return fieldsSortableParserMap;
    }

    /**
     * A type is sortable only when it is a key mapped to true. For example, "phone" and
     * "multipicklist" give false, and so do unknown names such as "id" and a null argument.
     */
    public static boolean isSfObjectFieldTypeSortable(String sfObjectFieldType) {
        Map<String,Boolean> fieldsSortableMap = getFieldsSortableMap();
        if(fieldsSortableMap.containsKey(sfObjectFieldType)){
            // The containsKey check comes first so that a missing key never reaches the unboxing
            // of a null Boolean.
            return fieldsSortableMap.get(sfObjectFieldType);
        }
        return false;
    }

    /**
     * Returns the parser name for the type, or null when the type has none. Sortable text types
     * such as "string" also give null, so callers must handle null.
     */
    public static String getSfObjectFieldTypeParser(String sfObjectFieldType) {
        Map<String,String> fieldsSortableParserMap = getFieldsSortableParserMap();
        if(fieldsSortableParserMap.containsKey(sfObjectFieldType)){
            return fieldsSortableParserMap.get(sfObjectFieldType);
        }
        return null;
    }

}
