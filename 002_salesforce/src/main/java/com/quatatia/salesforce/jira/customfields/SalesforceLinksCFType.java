/*
 * Provides a read-only numeric Jira custom field showing how many Salesforce entities are linked
 * to an issue. getValueFromIssue passes every configured Salesforce context and the issue key to
 * the issue entity property service and returns that count. A count of zero or a failed lookup
 * both give null, so the field stays empty instead of showing 0. The view template receives Jira's
 * NumberTool under "number" for formatting.
 */
package com.quatatia.salesforce.jira.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.velocity.NumberTool;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceLinksCFType extends CalculatedCFType<Double, Double> {
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * One NumberTool is shared by all instances because it holds no per-issue data.
   */
  private static final NumberTool numberTool = new NumberTool();

  private final ZIssueEntityPropertyService zIssueEntityPropertyService;
  private final ZSfContextService zSfContextService;

  public SalesforceLinksCFType(ZIssueEntityPropertyService zIssueEntityPropertyService, ZSfContextService zSfContextService) {
    this.zIssueEntityPropertyService = zIssueEntityPropertyService;
    this.zSfContextService = zSfContextService;
  }

  @Override
  public String getStringFromSingularObject(Double aDouble) {
    return String.valueOf(aDouble);
  }

  @Override
  public Double getSingularObjectFromString(String s) throws FieldValidationException {
    // A null string maps to a null value instead of reaching Double.parseDouble.
    if (s == null) {
      return null;
    }

    return Double.parseDouble(s);
  }

  @Nullable
  @Override
  public Double getValueFromIssue(CustomField customField, Issue issue) {
    // Starting at zero lets a failed lookup reach the same null return as a real count of zero.
    double counter = 0d;

    try {
      counter = zIssueEntityPropertyService.countLinkedSfEntitiesForContexts(zSfContextService.getAllSfContexts(), issue.getKey());
    } catch (Exception e) {
      logger.warn("Could not count linked Salesforce entities for SalesforceLinksCF Type. Returning null value", e);
    }

    // Zero links and a failed lookup cannot be told apart here; both produce null.
    if (counter == 0d) {
      return null;
    }

    return counter;
  }

  @Nonnull
  @Override
  public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
    final Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
    velocityParameters.put("number", numberTool);
    return velocityParameters;
  }

}
