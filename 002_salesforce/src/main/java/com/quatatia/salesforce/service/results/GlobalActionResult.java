/*
 * Holds four strings, set only through the constructor but also exposed as public, non-final
 * fields.
 */
package com.quatatia.salesforce.service.results;

/**
 * A Salesforce global (quick) action: its enum or id, name, label and type.
 */
public class GlobalActionResult {

    public String actionEnumOrId;
    public String name;
    public String label;
    public String type;

    /**
     * All four parameters are strings, so the compiler cannot catch swapped arguments; keep the
     * order actionEnumOrId, name, label, type.
     */
    public GlobalActionResult(String actionEnumOrId, String name, String label, String type) {
        this.actionEnumOrId = actionEnumOrId;
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getActionEnumOrId() {
        return actionEnumOrId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

}
