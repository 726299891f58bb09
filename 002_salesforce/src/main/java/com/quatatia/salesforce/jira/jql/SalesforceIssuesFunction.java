/*
 * Implements a JQL function that returns the keys of issues linked to stored Salesforce records,
 * either for one Salesforce record or for all of them. Jira calls validate to check the argument
 * count, then getValues, which picks one of the two getIssueKeysFromAOs overloads depending on
 * whether an argument was given. Both overloads read link rows from IssueSalesforceService and
 * keep only keys that IssueManager reports as existing issues. getValues then sorts the keys and
 * wraps each in a QueryLiteral typed as an issue value.
 */
package com.quatatia.salesforce.jira.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import net.java.ao.EntityStreamCallback;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceIssuesFunction extends AbstractJqlFunction {
	private static final Logger logger = LoggerFactory.getLogger(SalesforceIssuesFunction.class);

    private IssueSalesforceService issueSalesforceService;
    private SalesforceEntityService salesforceEntityService;
    private IssueManager issueManager;

    private static final int JQL_FUNCTION_ENTITY_ID_INDEX = 0;

    public static final String JQL_FUNCTION_NAME = "salesforceIssues";

    public SalesforceIssuesFunction(IssueSalesforceService issueSalesforceService, SalesforceEntityService salesforceEntityService, IssueManager issueManager) {
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceEntityService = salesforceEntityService;
        this.issueManager = issueManager;
    }

    @Nonnull
    public MessageSet validate(final ApplicationUser searcher, @Nonnull final FunctionOperand operand, @Nonnull final TerminalClause terminalClause) {
        List<String> args = operand.getArgs();
        
        // With any argument present the count must be exactly one, so two or more arguments fail
        // validation; with none, zero is expected.
        if (args.size() > 0) {
        	return validateNumberOfArgs(operand, 1);
        } else {
        	return validateNumberOfArgs(operand, 0);
        }
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        List<QueryLiteral> result = new ArrayList<QueryLiteral>();
        List<String> arguments = operand.getArgs();
        
        // Matches validate's limit of one argument: an over-long argument list yields no issues
        // instead of an error.
        if (arguments.size() > 1) {
        	return Collections.emptyList();
        }
        
        List<String> issueKeys;

        if (arguments.size() > 0) {
        	String entityId = arguments.get(JQL_FUNCTION_ENTITY_ID_INDEX);
        	issueKeys = getIssueKeysFromAOs(entityId);
        } else {
        	issueKeys = getIssueKeysFromAOs();
        }
        
        // Orders keys by length first, then alphabetically, so that within one project prefix
        // "ABC-9" (5 chars) sorts before "ABC-10" (6 chars), which a plain string sort would
        // reverse.
        Collections.sort(issueKeys, new Comparator<String>() {
        	@Override
        	public int compare(String s1, String s2) {
        		if (s1.length() < s2.length())
        			return -1;
        		if (s1.length() > s2.length())
        			return 1;
        		return s1.compareTo(s2);
        	}
        });
        
        for (String issueKey: issueKeys) {
			result.add(new QueryLiteral(operand, issueKey));
        }
        
        return result;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * The argument may be a Salesforce id or a stored entity value; the returned list can contain
     * duplicates if the link data repeats a key.
     */
    public List<String> getIssueKeysFromAOs(String entityIdOrValue) {
    	List<String> issueKeys = new ArrayList<String>();
    	
    	Collection<IssueSalesforce> data = issueSalesforceService.getRelatedIssueSalesforce(entityIdOrValue);
    	
    	// Maybe they gave a Value and not the Salesforce Id.
    	if (data == null || data.isEmpty()) {
    		// Only reached when the argument matched no links as an id; a value that matches no
    		// entity leaves data empty or null, giving an empty list.
    		SalesforceEntity entity = salesforceEntityService.findByValue(entityIdOrValue);
    		if (entity != null) {
    			data = issueSalesforceService.getRelatedIssueSalesforce(entity.getSalesforceId());
    		}
    	}
    	
    	if (data != null) {
    		for (IssueSalesforce issueSF : data) {
    			try {
    				// Links to deleted or moved issue keys are dropped; a lookup failure is
    				// rethrown unchecked, aborting the whole query.
    				if (issueManager.isExistingIssueKey(issueSF.getIssueKey())) {
    					issueKeys.add(issueSF.getIssueKey());
    				}
				} catch (GenericEntityException e) {
					throw new RuntimeException("Could not check issue key " + issueSF.getIssueKey(), e);
				}
    		}
    	}
    	
    	return issueKeys;
    }
    
    public List<String> getIssueKeysFromAOs() {
    	List<String> issueKeys = new ArrayList<String>();
    	
    	// Used as a set: keys are deduplicated across all link rows and the values are ignored.
    	final Map<String, String> keysMap = new HashMap<String, String>();
    	
		// Rows are handled one at a time through the callback, so every link row is checked
		// against IssueManager.
		issueSalesforceService.streamAll(new EntityStreamCallback<IssueSalesforce, Integer>() {
			@Override
			public void onRowRead(IssueSalesforce issueSF) {
    			try {
    				if (issueManager.isExistingIssueKey(issueSF.getIssueKey())) {
    					keysMap.put(issueSF.getIssueKey(), "");
    				}
				} catch (GenericEntityException e) {
					throw new RuntimeException("Could not check issue key " + issueSF.getIssueKey(), e);
				}
			}
		});
		
    	// HashMap iteration order is arbitrary; getValues sorts the list afterwards.
    	issueKeys.addAll(keysMap.keySet());
    	
    	return issueKeys;
    }
}
