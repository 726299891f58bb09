/*
 * Tests each input validator against a table of sample values, and also checks list input and the
 * SOQL LIKE sanitizer. Every validator must accept the first value in its list and refuse the
 * others. It must also refuse a single space.
 */
package com.quatatia.salesforce.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.util.json.JSONArray;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InputValidatorsTest {

    /** Each validator with a value its pattern accepts and values it refuses. */
    private static final Map<InputValidator, List<String>> CASES = Map.ofEntries(
            Map.entry(new UrlInputValidator(), List.of("https://acme.my.salesforce.com", "ftp://acme.com", "https://acme.com/path", "https://user@acme.com")),
            Map.entry(new EmailValidator(), List.of("jane.doe+sf@acme.co.uk", "jane@acme", "jane acme@acme.com")),
            Map.entry(new OrgIdInputValidator(), List.of("00DDx0000000001EAA", "001Dx0000000001EAA", "00DDx00000")),
            Map.entry(new OrgAliasInputValidator(), List.of("ACME-EU", "AB", "ACME EU")),
            Map.entry(new ObjectIdInputValidator(), List.of("500Dx0000000001IAA", "500Dx00000", "500Dx0000000001IA'")),
            Map.entry(new ObjectNameInputValidator(), List.of("Invoice__c", "zsfjira__ZIssue__c", "Case_")),
            Map.entry(new IssueKeyInputValidator(), List.of("TEST-12", "test-12", "TEST12")),
            Map.entry(new ProjectKeyInputValidator(), List.of("TEST", "T", "TE-ST")),
            Map.entry(new CustomFieldIdInputValidator(), List.of("customfield_10100", "customfield_101", "summary")),
            Map.entry(new SFEntityPropertyKeyValidator(), List.of("SF_ENTITY_00DDx0000000001EAA_Case", "SF_ENTITY_Case", "CREATED_FROM_Case")),
            Map.entry(new RelationshipNameInputValidator(), List.of("Invoice__c", "Invoice"))
    );

    @Test
    void validatorsAcceptWhatTheirPatternsMatchAndRefuseTheRest() {
        CASES.forEach((validator, values) -> {
            // The simple class name in each message identifies which validator failed.
            String name = validator.getClass().getSimpleName();
            assertTrue(validator.validate(values.get(0)), name + " accepts " + values.get(0));
            values.subList(1, values.size()).forEach(value -> assertFalse(validator.validate(value), name + " refuses " + value));
            // This blank check applies to every validator, including those whose lists hold only
            // one refused value.
            assertFalse(validator.validate(" "), name + " refuses a blank value");
        });
    }

    @Test
    void aListPassesOnlyWhenEveryEntryIsAnAcceptedText() {
        InputValidator emails = new EmailValidator();
        // A JSONArray passes only when all its entries are accepted texts. One bad address, a
        // non-text entry such as 7, or an empty array each make it fail.
        assertTrue(emails.validate(new JSONArray(List.of("a@acme.com", "b@acme.com"))));
        assertFalse(emails.validate(new JSONArray(List.of("a@acme.com", "b@acme"))));
        assertFalse(emails.validate(new JSONArray(List.of("a@acme.com", 7))));
        assertFalse(emails.validate(new JSONArray()));
    }

    @Test
    void aSearchTermKeepsItsHyphenAndLosesItsQuote() {
        // The trailing single quote is removed while the hyphen is kept, so "TEST-1'" becomes
        // "TEST-1".
        assertEquals("TEST-1", new SoqlLikeOperatorInputValidator().sanitize("TEST-1'"));
    }
}
