/*
 * Checks and stores the general settings that an admin edits through a ZEditConfigurationBean.
 * validate only reads the bean and returns a result with two parts: the field names that passed,
 * and a message for each field that failed. The expireNotifierLockAfter check depends on the
 * interval and delay fields, so it runs after them. save writes the bean into the shared
 * ZAppProperties. It parses the numeric fields with new Long(String), which throws
 * NumberFormatException on null or non-numeric text, so a bean should pass validate before save is
 * called.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.jira.rest.beans.ZEditConfigurationBean;
import com.quatatia.salesforce.jira.service.results.ZGeneralConfigurationResult;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ZGeneralConfigurationServiceImpl implements ZGeneralConfigurationService {

    /**
     * The properties store that save writes to. validate never reads or changes it.
     */
    private final ZAppProperties zAppProperties;

    public ZGeneralConfigurationServiceImpl(ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    @Override
    public void save(ZEditConfigurationBean zEditConfigurationBean) {
        // new Long(String) accepts only decimal text. For example, "300" becomes 300L, while "" or
        // null throws NumberFormatException before any later setter runs.
        zAppProperties.setSfNotificationIntervalDelay(new Long(zEditConfigurationBean.getSalesforceNotificationIntervalDelay()));
        zAppProperties.setSfNotificationInterval(new Long(zEditConfigurationBean.getSalesforceNotificationInterval()));
        zAppProperties.setSfNotificationLimit(new Long(zEditConfigurationBean.getSalesforceNotificationLimit()));
        zAppProperties.setEmailNotificationFormat(zEditConfigurationBean.getSalesforceNotificationEmailFormat());
        // Addresses are stored in normalized form, not as typed. See formatEmails.
        zAppProperties.setEmailNotificationTo(formatEmails(zEditConfigurationBean.getSalesforceNotificationEmailTo()));
        zAppProperties.setEmailNotificationInterval(new Long(zEditConfigurationBean.getSalesforceNotificationEmailInterval()));
        zAppProperties.setExpireNotifierLockAfter(new Long(zEditConfigurationBean.getExpireNotifierLockAfter()));
        zAppProperties.setSfResponseRequestTimeout(new Long(zEditConfigurationBean.getRequestTimeout()));
        zAppProperties.setUseJiraProxySettings(zEditConfigurationBean.isUseProxySettings());
    }

    @Override
    public ZGeneralConfigurationResult validate(ZEditConfigurationBean zEditConfigurationBean) {
        // invalids maps a field name to its message. valids starts with all seven checked field
        // names, and each failing check removes its own name, so each name ends up in exactly one
        // of the two collections.
        Map<String, String> invalids = new HashMap<>();
        List<String> valids = new ArrayList<>();

        // The email format and the proxy flag are not checked, so they are never listed here.
        valids.add("salesforceNotificationIntervalDelay");
        valids.add("salesforceNotificationInterval");
        valids.add("salesforceNotificationLimit");
        valids.add("salesforceNotificationEmailTo");
        valids.add("salesforceNotificationEmailInterval");
        valids.add("expireNotifierLockAfter");
        valids.add("requestTimeout");

        ZGeneralConfigurationResult zGeneralConfigurationResult = new ZGeneralConfigurationResult();

        // The checks do not stop at the first failure, so every bad field is reported in one pass.
        validateSalesforceNotificationIntervalDelay(zEditConfigurationBean.getSalesforceNotificationIntervalDelay(), invalids, valids);
        validateSalesforceNotificationInterval(zEditConfigurationBean.getSalesforceNotificationInterval(), invalids, valids);
        validateSalesforceNotificationLimit(zEditConfigurationBean.getSalesforceNotificationLimit(), invalids, valids);
        validateSalesforceNotificationEmailTo(zEditConfigurationBean.getSalesforceNotificationEmailTo(), invalids, valids);
        validateSalesforceNotificationEmailInterval(zEditConfigurationBean.getSalesforceNotificationEmailInterval(), invalids, valids);
        validateRequestTimeOut(zEditConfigurationBean.getRequestTimeout(), invalids, valids);

        // A null is rejected here before isValidMinTime runs. A value below the minimum derived
        // from the other three fields is also rejected.
        if(zEditConfigurationBean.getExpireNotifierLockAfter() == null ||
                !isValidMinTime(zEditConfigurationBean.getExpireNotifierLockAfter(),
                        zEditConfigurationBean.getSalesforceNotificationInterval(),
                        zEditConfigurationBean.getSalesforceNotificationLimit(),
                        zEditConfigurationBean.getSalesforceNotificationIntervalDelay())){
            // The message shows the minimum in whole minutes. With interval "300" and delay "60",
            // the minimum is 900000 ms, so the message ends in 15.
            invalids.put(
                    "expireNotifierLockAfter",
                    "The entered value can't be empty and must be greater than or equal to " +
                            TimeUnit.MILLISECONDS.toMinutes(calculateMinTime(
                                    zEditConfigurationBean.getSalesforceNotificationInterval(),
                                    zEditConfigurationBean.getSalesforceNotificationLimit(),
                                    zEditConfigurationBean.getSalesforceNotificationIntervalDelay())
                            )
            );
            valids.remove("expireNotifierLockAfter");
        }

        zGeneralConfigurationResult.setInvalids(invalids);
        zGeneralConfigurationResult.setValids(valids);

        return zGeneralConfigurationResult;
    }

    private void validateRequestTimeOut(String requestTimeout, Map<String, String> invalids, List<String> valids) {
        if(requestTimeout == null || !isValidNumber(requestTimeout)){
            // Any non-negative whole number passes, including "0".
            invalids.put("requestTimeout", "The entered value can't be empty and must be greater than or equal to 0");
            valids.remove("requestTimeout");
        }
    }

    private void validateSalesforceNotificationEmailInterval(
            String salesforceNotificationEmailInterval, Map<String, String> invalids,
            List<String> valids) {
        if(salesforceNotificationEmailInterval == null ||
                !isValidNumber(salesforceNotificationEmailInterval)){
            invalids.put("salesforceNotificationEmailInterval", "The entered value can't be empty and must be greater than or equal to 0");
            valids.remove("salesforceNotificationEmailInterval");
        }
    }

    private void validateSalesforceNotificationEmailTo(
            String salesforceNotificationEmailTo, Map<String, String> invalids,
            List<String> valids) {
        if(salesforceNotificationEmailTo == null ||
                !areValidEmails(salesforceNotificationEmailTo)){
            invalids.put("salesforceNotificationEmailTo", "At least one entered email is not valid");
            valids.remove("salesforceNotificationEmailTo");
        }
    }

    private void validateSalesforceNotificationLimit(
            String salesforceNotificationLimit, Map<String, String> invalids,
            List<String> valids) {
        if(salesforceNotificationLimit == null ||
                !isValidNumber(salesforceNotificationLimit)){
            invalids.put("salesforceNotificationLimit", "The entered value can't be empty and must be greater than or equal to 0");
            valids.remove("salesforceNotificationLimit");
        }
    }

    private void validateSalesforceNotificationInterval(
            String salesforceNotificationInterval, Map<String, String> invalids,
            List<String> valids) {
        if(salesforceNotificationInterval == null ||
                !isValidNumber(salesforceNotificationInterval)){
            invalids.put("salesforceNotificationInterval", "The entered value can't be empty and must be greater than or equal to 0");
            valids.remove("salesforceNotificationInterval");
        }
    }

    private void validateSalesforceNotificationIntervalDelay(
            String salesforceNotificationIntervalDelay,
            Map<String, String> invalids, List<String> valids) {
        if(salesforceNotificationIntervalDelay == null ||
                !isValidNumber(salesforceNotificationIntervalDelay)){
            invalids.put("salesforceNotificationIntervalDelay", "The entered value can't be empty and must be greater than or equal to 0");
            valids.remove("salesforceNotificationIntervalDelay");
        }
    }

    /**
     * Used both to validate single fields and to guard the arithmetic in calculateMinTime and
     * isValidMinTime.
     */
    private boolean isValidNumber(String value) {
        if(value == null || value.isEmpty()){
            return false;
        }

        // Only plain digits pass. "-1", "+5", " 5" and "1.5" all return false, so negatives and
        // padded text are rejected.
        if(!value.matches("\\d+")){
            return false;
        }
        // Digits alone can still overflow a long. "99999999999999999999" matches the pattern, but
        // parseLong throws, so the method returns false.
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The caller has already ruled out null. An empty string is accepted, so the recipient list
     * may be left blank.
     */
    private boolean areValidEmails(String value){
        if(value.isEmpty()){
            return true;
        }
        // With commas, each entry from the set that explodeRemovingRepeated returns is trimmed and
        // checked, and one bad entry fails the whole value.
        if(value.contains(",")){
            Set<String> emails = StringUtils.explodeRemovingRepeated(value, ",");
            for (String email : emails) {
                email = email.trim();
                if(!isValidEmail(email)){
                    return false;
                }
            }
            return true;
        }
        else{
            return isValidEmail(value.trim());
        }
    }

    private boolean isValidEmail(String value){
        return value.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    }

    /**
     * Computes the smallest allowed lock expiry in milliseconds. It takes the larger of interval
     * and delay (both in seconds), adds a fixed 10 minutes, and rounds down to whole minutes.
     */
    private long calculateMinTime(String salesforceNotificationInterval, String salesforceNotificationLimit, String salesforceNotificationIntervalDelay) {
        if(isValidNumber(salesforceNotificationInterval) && isValidNumber(salesforceNotificationLimit) &&
                isValidNumber(salesforceNotificationIntervalDelay)){
            Long interval = TimeUnit.SECONDS.toMillis(Long.valueOf(salesforceNotificationInterval));
            Long delay = TimeUnit.SECONDS.toMillis(Long.valueOf(salesforceNotificationIntervalDelay));
            Long offset = TimeUnit.MINUTES.toMillis(10);
            // For example, interval "90" and delay "30" give 90000 + 600000 = 690000 ms. toMinutes
            // truncates this to 11, so the result is 660000 ms.
            return TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(Math.max(interval, delay) + offset));
        }
        // Returned when any of the three inputs is not a valid number.
        return -1;
    }

    private boolean isValidMinTime(String value, String salesforceNotificationInterval, String salesforceNotificationLimit, String salesforceNotificationIntervalDelay){
        if(isValidNumber(value)){
            // The expiry is entered in minutes but compared in milliseconds. With the example
            // above, "11" gives 660000 ≥ 660000 and passes, while "10" fails.
            Long expire = TimeUnit.MINUTES.toMillis(Long.valueOf(value));
            return expire >= calculateMinTime(salesforceNotificationInterval, salesforceNotificationLimit, salesforceNotificationIntervalDelay);
        }
        return false;
    }

    private String formatEmails(String emails){
        return StringUtils.implode(StringUtils.explodeRemovingRepeated(emails, ","), ", ");
    }

}
