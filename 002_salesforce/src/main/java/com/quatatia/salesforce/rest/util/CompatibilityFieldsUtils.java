/*
 * Maps a lower-case Salesforce field type name to the list of Jira field type names it can be
 * matched with. Each call builds a new map, so callers may change it without affecting later
 * calls.
 */
package com.quatatia.salesforce.rest.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompatibilityFieldsUtils {


    public static Map<String, List<String>> getSupportedJiraFieldTypesBySfFieldType(){
        Map<String, List<String>> supportedTypes = new HashMap<String, List<String>>();

        /*
         * PICKLIST || MULTIPICKLIST =*>
         *   issuetype
         *   resolution
         *   priority
         *   project
         *   string
         *   status
         *   array
         *   option
         */
        List<String> firstList = new ArrayList<String>();
        firstList.add("string");
        firstList.add("issuetype");
        firstList.add("resolution");
        firstList.add("priority");
        firstList.add("project");
        firstList.add("status");
        firstList.add("array");
        firstList.add("option");

        // Both keys point to the same list instance, so adding to the list fetched for one key
        // changes the other. The same holds for every later group of keys that shares a list.
        supportedTypes.put("picklist", firstList);
        supportedTypes.put("multipicklist", firstList);

        /* 
        DATE =*>
        date
        datetime */

        List<String> secondList = new ArrayList<String>();
        secondList.add("date");
        secondList.add("datetime");


        // Only date is a key here; datetime appears only as a target value, so get("datetime")
        // returns null, as it does for any type not listed, such as boolean.
        supportedTypes.put("date", secondList);

        /*
        CURRENCY || PERCENT || INT || DOUBLE =*>
        number      
        */
        List<String> thirdList = new ArrayList<String>();
        thirdList.add("number");

        // For example, get("currency") and get("int") both yield the one-element list ["number"].
        supportedTypes.put("currency", thirdList);
        supportedTypes.put("percent", thirdList);
        supportedTypes.put("int", thirdList);
        supportedTypes.put("double", thirdList);

        /*
        EMAIL || PHONE || URL =*>
        string      */
        List<String> fourthList = new ArrayList<String>();
        fourthList.add("string");

        supportedTypes.put("email", fourthList);
        supportedTypes.put("phone", fourthList);
        supportedTypes.put("url", fourthList);

        /*
        TEXTAREA || STRING =*>
        string
        array
        issuetype
        resolution
        priority
        status
        user
        */

        List<String> sixthList = new ArrayList<String>();
        sixthList.add("string");
        sixthList.add("array");
        sixthList.add("issuetype");
        sixthList.add("resolution");
        sixthList.add("priority");
        sixthList.add("status");
        sixthList.add("user");

        // Textarea and string accept the widest target set in the map, seven types, and it
        // includes user, which the picklist set lacks.
        supportedTypes.put("textarea", sixthList);
        supportedTypes.put("string", sixthList);


        /*
        REFERENCE =*>
        string
        user
        option      
        
        */

        List<String> seventhList = new ArrayList<String>();
        seventhList.add("string");
        seventhList.add("user");
        seventhList.add("option");
        
        supportedTypes.put("reference", seventhList);

        return supportedTypes;
    }

}
