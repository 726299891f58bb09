/*
 * Renders the Salesforce record linked to a Jira issue as HTML fragments for a details view.
 * buildSOQL builds a '+'-separated query over the concept's metadata fields and over relationship
 * columns for reference shared fields. retrieveObjectsDetails sends that query and returns the
 * first record, whose columns and nested relationship objects are what buildDetails reads as
 * conceptValues. buildDetails walks the shared fields, filling plain and reference maps and
 * passing each value through formatValue. The two date parsers are shared instance state, so every
 * parse locks them.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.results.SfDetailsResult;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.metadata.SFConceptFieldMetadata;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class SalesforcePropertiesDetailsServiceImpl implements SalesforcePropertiesDetailsService {
  private final Logger logger = Logger.getLogger(getClass());

  /**
   * The Z pattern letter expects a numeric offset such as +0000, which is why formatValue rewrites
   * a literal Z before parsing. SimpleDateFormat keeps mutable state, so each parse synchronizes
   * on the instance.
   */
  private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * The first alternative matches a lowercase tag that either contains a space and later ends in
   * "/>" or "/ >", or is br, hr, input, img, wbr or a comment opener. The second matches a paired
   * tag, using the \1 backreference to require the same closing name. Only lowercase tag names
   * match.
   */
  private final String HTML_PATTERN = "<(?=.*? .*?\\/ ?>|br|hr|input|img|!--|wbr)[a-z]+.*?>|<([a-z]+).*?<\\/\\1>";
  private final Pattern htmlPattern = Pattern.compile(HTML_PATTERN);
  /**
   * The owner is shown through the Owner relationship's Name rather than through the raw id
   * column.
   */
  private final String OWNER_REFERENCE_FIELD = "OwnerId";
  private final String OWNER_RELATIONSHIP_NAME = "Owner";
  private final String OWNER_MANDATORY_FIELD = "Name";

  private final SalesforceMetadataManager salesforceMetadataManager;
  private final DateTimeFormatterFactory dateTimeFormatterFactory;
  private final SalesforceResourceService resourceService;
  private final ZIssueEntityPropertyService entityPropertyService;
  private final SalesforceCredentialsService salesforceCredentialsService;
  private final JiraUtils jiraUtils;

  public SalesforcePropertiesDetailsServiceImpl(SalesforceMetadataManager salesforceMetadataManager, DateTimeFormatterFactory dateTimeFormatterFactory, ZIssueEntityPropertyService entityPropertyService, SalesforceCredentialsService salesforceCredentialsService, SalesforceResourceService resourceService, JiraUtils jiraUtils) {
    this.salesforceMetadataManager = salesforceMetadataManager;
    this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    this.resourceService = resourceService;
    this.entityPropertyService = entityPropertyService;
    this.salesforceCredentialsService = salesforceCredentialsService;
    this.jiraUtils = jiraUtils;
  }

  @Override
  public JSONObject retrieveObjectsDetails(ZSfContext context, String concept, String soql) throws Exception {
    if (StringUtils.isBlank(soql)) {
      return new JSONObject();
    }
    JSONObject jsonSharedObjects = resourceService.getRelationshipObjectsDetails(context, concept, soql);
    return getRecords(jsonSharedObjects.getJSONArray("records"));
  }

  // Build details properties from object sharedFields
  @Override
  public SfDetailsResult buildDetails(ZSfContext context, JSONObject conceptValues, String entityId, String conceptLabel, SFConceptMetadata metadata, String issueKey) throws Exception { 
    // Failures inside the try are caught and reported through errorMessage, so the caller gets a
    // result holding whatever maps were filled before the failure. The URL is built before the
    // try, so an exception there still propagates.
    SfDetailsResult result = new SfDetailsResult();

    String url = jiraUtils.buildSalesforceEntityURL(salesforceCredentialsService.getInstanceUrl(context), entityId);
    String mandatoryFieldValue = "";
    // Linked maps keep the shared-field order for display.
    Map<String, Map<String, String>> referenceDetails = new LinkedHashMap<String, Map<String, String>>();
    Map<String, String> plainDetails = new LinkedHashMap<String, String>();
    String errorMessage = "";
    // Caches target metadata per referenced type for this call, including null lookups, so a
    // missing concept is fetched only once.
    Map<String, SFConceptMetadata> referenceMetadata = new HashMap<String, SFConceptMetadata>();
    try {
      SfEntity entity = entityPropertyService.getSfEntity(issueKey, context.getOrgId(), entityId);
      JSONObject sfEntityValue = entity.getValue();
      if (metadata != null) {
        // The display value for the mandatory field comes from the stored entity property, not
        // from the query result.
        mandatoryFieldValue = getMandatoryValue(sfEntityValue, metadata.getMandatoryField());
        List<SFConceptSharedField> sharedFields = metadata.getSharedFields();
        Map<String, SFConceptFieldMetadata> fields = metadata.getFields();
        for (SFConceptSharedField sharedField : sharedFields) {
          String key = sharedField.getName();
          // A shared field without field metadata is skipped, as buildSOQL skips it.
          if (!fields.containsKey(key)) {
            continue;
          }
          String type = fields.get(key).getType();
          String label = fields.get(key).getLabel();
          String relationShipName = fields.get(key).getRelationshipName();
          String referenceTo = "";

          if (type != null && type.equals("reference")) {
            // Only the first reference target is used; an empty target list yields "" as the
            // metadata lookup key.
            referenceTo = !fields.get(key).getReferenceTo().isEmpty()
                    ? fields.get(key).getReferenceTo().get(0)
                    : "";
            // The nested object is found under the relationship name, for example Account for
            // AccountId, which matches the columns buildSOQL selects.
            JSONObject value = conceptValues.has(relationShipName) &&
                    !conceptValues.isNull(relationShipName)
                    ? conceptValues.getJSONObject(relationShipName)
                    : null;

            SFConceptMetadata sfieldConceptMeta = null;
            if (!referenceMetadata.containsKey(referenceTo)) {
              sfieldConceptMeta = salesforceMetadataManager.getConceptMetadata(context, referenceTo);
              referenceMetadata.put(referenceTo, sfieldConceptMeta);
            } else {
              sfieldConceptMeta = referenceMetadata.get(referenceTo);
            }
            if (sfieldConceptMeta != null) {
              List<SFConceptSharedField> referenceSharedFields = sharedField.getSharedFields();
              Map<String, SFConceptFieldMetadata> referenceFields = sfieldConceptMeta.getFields();
              Map<String, String> referenceValue = new LinkedHashMap<String, String>();
              for (SFConceptSharedField referenceSharedField : referenceSharedFields) {
                String referenceKey = referenceSharedField.getName();
                // Each referenced sub-field is expected to be in the target metadata; otherwise
                // the exception is caught below and the remaining shared fields are not processed.
                String referenceLabel = referenceFields.get(referenceKey).getLabel();
                String referenceType = referenceFields.get(referenceKey).getType();
                Object rvalue = value != null &&
                        value.has(referenceKey) &&
                        !value.isNull(referenceKey)
                        ? value.get(referenceKey)
                        : "";
                rvalue = formatValue(rvalue, referenceType);
                referenceValue.put(StringEscapeUtils.unescapeHtml4(referenceLabel), rvalue.toString());
              }
              // The key is the label with a trailing ID removed and entities unescaped, so
              // "Account ID" becomes "Account " with the space kept.
              referenceDetails.put(StringEscapeUtils.unescapeHtml4(removeID(label)), referenceValue);
            } else {
              logger.warn("It seems that there is no Concept Metadata for '" + referenceTo + "'");
              // Without target metadata, raw field names serve as labels and values get untyped
              // formatting, which only HTML-escapes them.
              List<SFConceptSharedField> referenceSharedFields = sharedField.getSharedFields();
              Map<String, String> referenceValue = new LinkedHashMap<String, String>();
              for (SFConceptSharedField referenceSharedField : referenceSharedFields) {
                String referenceKey = referenceSharedField.getName();
                Object rvalue = value != null &&
                        value.has(referenceKey) &&
                        !value.isNull(referenceKey)
                        ? value.get(referenceKey)
                        : "";
                rvalue = formatValue(rvalue, null);
                referenceValue.put(StringEscapeUtils.unescapeHtml4(referenceKey), rvalue.toString());
              }
              referenceDetails.put(StringEscapeUtils.unescapeHtml4(removeID(label)), referenceValue);
            }
          } else if (!key.equals(OWNER_REFERENCE_FIELD)) {
            Object value = conceptValues.has(key) &&
                    !conceptValues.isNull(key)
                    ? conceptValues.get(key)
                    : "";
            // Replacing the value here keeps the mandatory field consistent with
            // mandatoryFieldValue in the result.
            if (key.equals(metadata.getMandatoryField())) {
              value = mandatoryFieldValue;
            }
            value = formatValue(value, type);
            plainDetails.put(StringEscapeUtils.unescapeHtml4(removeID(label)), value.toString());
          } else {
            // This branch is reached for OwnerId when its type is not reference. It reads
            // Owner.Name, which buildSOQL selects only when OwnerId is typed string. The value is
            // escaped directly and skips formatValue.
            Map<String, String> referenceValue = new LinkedHashMap<String, String>();
            JSONObject value = conceptValues.has(OWNER_RELATIONSHIP_NAME) &&
                    !conceptValues.isNull(OWNER_RELATIONSHIP_NAME)
                    ? conceptValues.getJSONObject(OWNER_RELATIONSHIP_NAME)
                    : null;
            String rvalue = value != null &&
                    value.has(OWNER_MANDATORY_FIELD) &&
                    !value.isNull(OWNER_MANDATORY_FIELD)
                    ? value.get(OWNER_MANDATORY_FIELD).toString()
                    : "";
            referenceValue.put(OWNER_MANDATORY_FIELD, StringEscapeUtils.escapeHtml4(rvalue));
            referenceDetails.put(StringEscapeUtils.unescapeHtml4(removeID(label)), referenceValue);
          }
        }
      } else {
        errorMessage = "It was not possible to find Metadata for Concept '" + conceptLabel + "'";
        logger.error(errorMessage);
      }
    } catch(Exception e) {
      // When the exception has no message, the fallback text names the concept so the result still
      // explains the failure.
      errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown Error. Something went wrong trying to build " + conceptLabel + "Details.";
      logger.error(errorMessage, e);
    }
    result.setUrl(url);
    result.setMandatoryFieldValue(mandatoryFieldValue);
    result.setReferenceDetails(referenceDetails);
    result.setPlainDetails(plainDetails);
    result.setErrorMessage(errorMessage);

    return result;
  }
  // SOQL
  @Override
  public String buildSOQL(String entityId, String concept, SFConceptMetadata metadata) {
    // Spaces are written as '+', so the query is ready for a URL query string. Every key in the
    // metadata field map is selected, not only shared fields. Example: fields {Name, AccountId},
    // where AccountId is a reference with sub-field Name and relationship Account, concept Contact
    // and id X give SELECT+Name,AccountId,Account.Name+FROM+Contact+WHERE+Id='X'.
    String soql = "SELECT+";
    // Escape the id so it cannot break out of the quoted literal
    String safeEntityId = StringUtils.replace(StringUtils.replace(entityId, "\\", "\\\\"), "'", "\\'");

    List<SFConceptSharedField> sharedFields = metadata.getSharedFields();
    Map<String, SFConceptFieldMetadata> fields = metadata.getFields();

    // Collects dotted relationship columns such as Account.Name.
    List<String> asterisk = new LinkedList<String>();

    for (SFConceptSharedField sharedField : sharedFields) {
      String key = sharedField.getName();
      SFConceptFieldMetadata field = fields.get(key);
      String type = field != null ? field.getType() : null;

      if (fields.containsKey(key) && type != null && type.equals("reference")) {
        // The relationship name, not the referenced type, prefixes the column, because SOQL
        // traverses relationships by that name.
        String referenceTo = field.getRelationshipName();
        List<SFConceptSharedField> referenceSharedFields = sharedField.getSharedFields();
        for (SFConceptSharedField referenceSharedField : referenceSharedFields) {
          String referenceKey = referenceSharedField.getName();
          String newcolumn = referenceTo + "." + referenceKey;
          asterisk.add(newcolumn);
        }
      } else if (fields.containsKey(key) && key.equals(OWNER_REFERENCE_FIELD) && type != null && type.equals("string")) {
        asterisk.add(OWNER_RELATIONSHIP_NAME + "." + OWNER_MANDATORY_FIELD);
      }
    }

    List<String> plainFields = new LinkedList<String>(fields.keySet());
    if (plainFields.isEmpty()) {
      if (!sharedFields.isEmpty() && !asterisk.isEmpty()) {
        soql += StringUtils.join(asterisk, ",") + "+FROM+" + concept + "+WHERE+Id='" + safeEntityId + "'";
      } else {
        // An empty string signals that there is nothing to select.
        soql = "";
      }
    } else {
      soql += StringUtils.join(plainFields, ",");
      if (!sharedFields.isEmpty() && !asterisk.isEmpty()) {
        soql += "," + StringUtils.join(asterisk, ",") + "+FROM+" + concept + "+WHERE+Id='" + safeEntityId + "'";
      } else {
        soql += "+FROM+" + concept + "+WHERE+Id='" + safeEntityId + "'";
      }
    }
    return soql;
  }

  @Override
  public boolean hasValidConceptValues(JSONObject jsonSharedObjects) {
    if (jsonSharedObjects != null) {
      // A Salesforce error response carries an errorCode key; a null response also counts as
      // invalid.
      return !jsonSharedObjects.has("errorCode");
    }
    return false;
  }

  private JSONObject getRecords(JSONArray records) {
    try {
      // Only the first record is used; an empty array is logged and yields null.
      return records.getJSONObject(0);
    } catch (com.atlassian.jira.util.json.JSONException e) {
      logger.error("There is no a record.", e);
      return null;
    }
  }

  /**
   * The key matches case-insensitively. If no key matches, including when mandatoryField is null,
   * the uppercase "ID" key is read. If that key is absent the read throws, and buildDetails turns
   * the exception into its error message.
   */
  private String getMandatoryValue(JSONObject jsonEntity, String mandatoryField) throws com.atlassian.jira.util.json.JSONException {
    Iterator<String> it = jsonEntity.keys();
    while (it.hasNext()) {
      String key = it.next();
      if (key.equalsIgnoreCase(mandatoryField)) {
        if (jsonEntity.has(key)) {
          return jsonEntity.getString(key);
        }
      }
    }
    return jsonEntity.getString("ID");
  }

  private String removeID(String label) {
    // Compares in uppercase, so "Id", "id" and "ID" suffixes are all removed.
    label = label.toUpperCase().endsWith("ID") ? label.substring(0, label.length() - 2) : label;
    return label;
  }

  // Escapes text for use inside single-quoted HTML attributes and element content
  private String escapeAttribute(String text) {
    // escapeHtml4 leaves apostrophes alone, and the generated attributes use single quotes, so the
    // apostrophe is encoded as well.
    return StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
  }

  /**
   * Chooses HTML by the Salesforce field type. A null or empty type or value, an unlisted type, or
   * a date that fails to parse falls through to plain escaping at the end.
   */
  private String formatValue(Object object, String type) {
    String value = object.toString();
    ZFormatUtils formatUtils = new ZFormatUtils(dateTimeFormatterFactory);

    if (isValid(value) && isValid(type) && type.equals("datetime")) {
      try {
        // Replaces every Z, turning a UTC suffix into the numeric offset that the pattern parses.
        String datetime = value.replace("Z", "+0000");
        Date date;
        synchronized (dateTimeFormat) { date = dateTimeFormat.parse(datetime); }
        // The tooltip shows the picker format, the time element carries ISO 8601 for the livestamp
        // class, and the visible text uses the user's format.
        value = "<span title='" + formatUtils.pickerDateTimeFormatter.format(date) + "'><time class='livestamp' datetime='" + formatUtils.iso8601format.format(date) + "'>" + formatUtils.userFormatter.format(date) + "</time></span>";

        return value;
      } catch (Exception e) {
        logger.error("Failed parse '" + value + "' to Date object", e);
      }
    } else if (isValid(value) && isValid(type) && type.equals("date")) {
      try {
        Date date;
        synchronized (dateFormat) { date = dateFormat.parse(value); }
        value = "<span title='" + formatUtils.pickerDateFormatter.format(date) + "'><time datetime='" + formatUtils.iso8601Dateformat.format(date) + "'>" + formatUtils.pickerDateFormatter.format(date) + "</time></span>";

        return value;
      } catch (Exception e) {
        logger.error("Failed parse '" + value + "' to Date object", e);
      }
    } else if (isValid(value) && isValid(type) && type.equals("url")) {
      if (!value.startsWith("http://") && !value.startsWith("https://")) {
        value = "http://" + value;
      }
      value = escapeAttribute(value);
      value = "<a href='" + value + "' target='_blank'>" + value + "</a>";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("multipicklist")) {
      // Semicolon-separated choices become a list, for example "A;B" becomes
      // <ul><li>A</li><li>B</li></ul>.
      String[] list = value.split(";");
      value = "<ul>";
      for (int i = 0; i < list.length; i++) {
        value += "<li>" + StringEscapeUtils.escapeHtml4(list[i]) + "</li>";
      }
      value += "</ul>";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("email")) {
      value = escapeAttribute(value);
      value = "<a href='mailto:" + value + "' target='_blank'>" + value + "</a>";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("percent")) {
      // For example, 12.5 becomes "12.5 %".
      value = StringEscapeUtils.escapeHtml4(value) + " %";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("phone")) {
      value = escapeAttribute(value);
      value = "<a href='tel:" + value + "' target='_blank'>" + value + "</a>";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("textarea")) {
      // Plain text turns its newlines into <br> before cleaning. Text that already matches tags
      // keeps its own markup. Both paths pass through Jsoup's relaxed safelist.
      if (!hasHTMLTags(value)) {
        value = value.replaceAll("\\n", "<br>");
        value = "<div class='word_wrap'>" + Jsoup.clean(value, Safelist.relaxed()) + "</div>";
      } else {
        value = "<div class='word_wrap'>" + Jsoup.clean(value, Safelist.relaxed()) + "</div>";
      }

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("string")) {
      value = "<div class='word_wrap'>" + StringEscapeUtils.escapeHtml4(value) + "</div>";

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("boolean")) {
      Boolean boolValue = null;
      try {
        // Only "true", in any letter case, shows the check icon; false and any other text render
        // as empty.
        boolValue = Boolean.valueOf(value);
      } catch (Exception e) {
        logger.debug("Failed parse '" + value + "' to Boolean object");
      }

      if (!(boolValue != null && boolValue)) {
        value = "";
      } else {
        value = "<span class='zui-img zui-img-check'></span>";
      }

      return value;
    } else if (isValid(value) && isValid(type) && type.equals("currency")) {
      // The original object is passed rather than its string form, leaving numeric handling to
      // ZFormatUtils.
      value = formatUtils.formatCurrency(object);

      return value;
    }

    return StringEscapeUtils.escapeHtml4(value);
  }

  private boolean isValid(String string) {
    return string != null && !string.isEmpty();
  }

  private boolean hasHTMLTags(String text) {
    Matcher matcher = htmlPattern.matcher(text);
    // find succeeds on a match anywhere in the text, not only when the whole text is markup.
    return matcher.find();
  }
}
