/*
 * Strips markup from free text instead of matching a pattern: sanitize passes input through Jsoup
 * with an empty safelist, so every tag is removed and only text remains.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;

public class PlainTextInputValidator extends InputValidator{
    private final Document.OutputSettings outputSettings = new Document.OutputSettings();

    /**
     * XHTML escaping and disabled pretty-printing keep the cleaned text free of added indentation
     * and line breaks.
     */
    public PlainTextInputValidator() {
        outputSettings.escapeMode(Entities.EscapeMode.xhtml);
        outputSettings.prettyPrint(false);
    }

    @Override
    public Pattern getPattern() {
        return null;
    }

    public String sanitize(String input) {
        // Null, empty or whitespace-only input is returned unchanged without calling Jsoup.
        if (StringUtils.isBlank(input)) {
            return input;
        }
        return Jsoup.clean(input, "", Safelist.none(), outputSettings);
    }
}
