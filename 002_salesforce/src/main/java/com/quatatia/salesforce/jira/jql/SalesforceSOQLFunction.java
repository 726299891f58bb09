/*
 * Implements the JQL function sfquery, which wraps a user's condition in a SOQL query over a
 * junction object that links cases to issues, runs it against Salesforce and returns the matching
 * issue keys that exist in Jira as query literals. validate runs its checks in order: argument
 * count, org context, argument types, then condition syntax. It then gets the connection id and
 * sends a lowercased copy of the query capped at one row, so the server reports any query errors.
 * getValues resolves the same context and connection id and builds the query. It can first jump to
 * a later page through a rebuilt next-records URL, then follows nextRecordsUrl until Salesforce
 * reports done or the page cap is reached.
 */
package com.quatatia.salesforce.jira.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SOQLException;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgAliasInputValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a given where condition as a SOQL query against Salesforce.
 * 'case' alias is use to refer different referenced tables from 'Case' standard table
 */
public class SalesforceSOQLFunction extends AbstractJqlFunction {

	/*
	 * Attributes
	 */

	private final Logger logger = LoggerFactory.getLogger( this.getClass() );
	
	/**
	 * Checks the org alias argument in the 2- and 4-argument forms during validation.
	 */
	private final InputValidator orgAliasInputValidator = new OrgAliasInputValidator();

	private final IssueManager issueManager;

	private final ZSfContextService contextService;
	
	private final SalesforceResourceService resourceService;
	
	private final SalesforceCredentialsService credentialsService;

	/**
	 * Set only by init; volatile makes the reference written there visible to whichever thread
	 * later runs the query methods.
	 */
	private volatile JqlFunctionModuleDescriptor descriptor;
	
	/*
	 * Methods
	 */

	public SalesforceSOQLFunction( final IssueManager anIssueManager,
								 	  final ZSfContextService aContextService,
								      final SalesforceResourceService aResourceService,
								      final SalesforceCredentialsService aCredentialsService ) {
		issueManager = anIssueManager;
		credentialsService = aCredentialsService;
		contextService = aContextService;
		resourceService = aResourceService;
	}
	
	@Override
	public void init( final JqlFunctionModuleDescriptor descriptorToUse ) {
		descriptor = descriptorToUse;
	}

	@Override
	public String getFunctionName() {
		// Name users type in JQL, as in issue in sfquery("case.Status = 'New'").
		return "sfquery";
	}

	@Override
	public boolean isList() {
		// A list function, so its values can feed operators such as "in".
		return true;
	}

	@Override
	public JiraDataType getDataType() {
		// Each returned literal is an issue key.
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// Zero arguments is valid and means no user condition, only the connection filter if one
		// is set.
		return 0;
	}

	@Override
	public List<QueryLiteral> getValues( QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause ) {
		final Set<String> issueKeys = new HashSet<>();
		
		JSONObject response = null;
		
		// maxPages stays -1 when not supplied, which the loop condition treats as no page cap.
		int startPage = 0, maxPages = -1, pageCounter = 0;
		
		String orgAlias = "", where = "";
		
		// done starts true so the first request goes through executeJqlAsSoql; false means the
		// current query is a next-records URL.
		boolean done = true;
		
		final long startTimer  = System.currentTimeMillis();
		
		final List<String> arguments = functionOperand.getArgs();
		
		if ( arguments.size() > 4 ) {
			return Collections.emptyList();
		}
		
		if ( arguments.size() == 4 ) {
			orgAlias = arguments.get( 0 );
			where = arguments.get( 1 );
			startPage = Integer.valueOf( arguments.get( 2 ) );
			maxPages = Integer.valueOf( arguments.get( 3 ) );
		}
		
		if ( arguments.size() == 3 ) {
			where = arguments.get( 0 );
			startPage = Integer.valueOf( arguments.get( 1 ) );
			maxPages = Integer.valueOf( arguments.get( 2 ) );
		}		
		
		if ( arguments.size() == 2 ) {
			orgAlias = arguments.get( 0 );
			where = arguments.get( 1 );
		}
		
		if ( arguments.size() == 1 ) {
			where = arguments.get( 0 );
		}
		
		String connectionId = "";
		
		ZSfContext context;
		
		try {
			// A blank or missing alias falls back to the default org's context.
			context = StringUtils.isBlank( orgAlias ) ? contextService.getSfContextForDefaultOrg() : contextService.getSfContextByOrgAlias( orgAlias );
			try {
				// The connection id is appended to the query as a filter; failure to obtain it
				// aborts with no results.
				connectionId = credentialsService.getCredentials( context ).getConnectionId();
			} catch ( Exception e ) {
				logger.warn( "Unexpected error at getting connection Id", e );
				return Collections.emptyList();
			}
		} catch ( Exception e ) {
			final String errMsg = "Unexpected error at getting context. " + e.getMessage();
			logger.error( errMsg, e );
			return Collections.emptyList();
		}
		
		final boolean jumpPages = mustItJump( startPage );
		
		// With no arguments null is passed, so no condition WHERE clause is built.
		String query = buildSOQL( arguments.isEmpty() ? null : where, false, connectionId );
		 
		if ( jumpPages ) {
			// When the URL cannot be built this returns null, and the loop below then stops on its
			// first pass with no keys.
			query = buildNextRecordsUrl( context, query, startPage );
			done = false;
		}

		do { 
			try {
				// Counts requests made in this loop, not the extra request buildNextRecordsUrl
				// issues; with maxPages 2 at most two pages are read here.
				pageCounter++;
				
				if ( query != null ) {
	
					long iterationStart = System.currentTimeMillis();
					
					logger.debug( "Executing SOQL -> " + query );
						
					if ( done ) {
						response = resourceService.executeJqlAsSoql( context, query );
					} else {
						response = resourceService.executeJqlAsSoqlByNextURL( context, query );
					}
	
					long executingEnd = System.currentTimeMillis();
	
					if ( logger.isTraceEnabled() ) {
						logger.debug( "Execute SOQL -> '" + query + "' tooks " + ( executingEnd - iterationStart ) + "ms." );
					}
	
					if ( response != null ) {
						long processingStart = System.currentTimeMillis();
	
						processJsonResponse( response.getJSONArray( "records" ), functionOperand, issueKeys );
	
						long processingEnd = System.currentTimeMillis();
	
						if ( logger.isTraceEnabled() ) {
							logger.debug( "Process SOQL Response -> '" + query + "' tooks " + ( processingEnd - processingStart ) + "ms." );
						}
	
						// When Salesforce reports more rows, the next pass fetches nextRecordsUrl
						// through the next-URL call.
						done = response.getBoolean( "done" );
	
						if ( !done ) {
							query = response.getString( "nextRecordsUrl" );
						}
	
					} else {
						done = true;
					}
	
					if ( logger.isTraceEnabled() ) {
						logger.debug( "Iterate over SOQL '" + query + "' tooks " + ( System.currentTimeMillis() - iterationStart ) + "ms."  );
					}
	
					 
				} else {
					done = true;
				}
			} catch ( SOQLException soqle ) {
				String message = "Failed to get Related Issues from Salesforce. ";
	
				// A status of -1 is left out of the message.
				if( soqle.getStatus() != -1 ){
					message += "Salesforce response with Status=" + soqle.getStatus();
				}
	
				if( soqle.getResponseBody() != null && !soqle.getResponseBody().isEmpty() ){
					message += " and Body=" + soqle.getResponseBody();
				}
	
				logger.error( message, soqle );
				return Collections.emptyList();
			} catch ( Exception e ) {
				String message = "Failed to get Related Issues from Salesforce. ";
				logger.error( message, e );
				return Collections.emptyList();
			}
		} while ( !done && ( maxPages == -1 || pageCounter < maxPages ) );
		 
		final long middle  = System.currentTimeMillis();

		if ( logger.isTraceEnabled() ) {
			logger.debug( "Process all SOQL Responses tooks " + ( middle - startTimer ) + "ms." );
		}
		
		// Remove issue keys, if the values don't match to an actual issue
		final Set<String> missingIssueKeys = issueManager.getKeysOfMissingIssues( issueKeys );
		
		// Drops names returned by Salesforce that do not match an existing Jira issue.
		issueKeys.removeAll( missingIssueKeys );
		
		final long missingIssuesEnd = System.currentTimeMillis();

		if ( logger.isTraceEnabled() ) {
			logger.debug( "Remove Missing Issue Keys tooks " + ( missingIssuesEnd - middle ) + "ms." );
		}
		
		final List<QueryLiteral> result = new ArrayList<>();
		
		// issueKeys is a HashSet, so duplicates across records collapse and the result has no
		// defined order.
		for ( final Iterator<String> issueKeysIt = issueKeys.iterator(); issueKeysIt.hasNext(); ) {
			result.add( new QueryLiteral( functionOperand, issueKeysIt.next() ) );	
		}
		
		final long endTimer = System.currentTimeMillis();
		
		logger.debug( "'sfquery' Function found " + result.size() + " issues in " + ( endTimer - startTimer ) + "ms." );
		
		return result;
	}

	@Override
	public MessageSet validate( final ApplicationUser applicationUser, final FunctionOperand functionOperand, final TerminalClause terminalClause ) {
		
		final MessageSet messages = new MessageSetImpl();

		final List<String> argList = functionOperand.getArgs();
		
		// Only an argument count above 4 is rejected here; the remaining checks assume at most 4.
		validateMaxNumberOfArgs( argList, messages );
		
		if ( messages.hasAnyErrors() ) {
			return messages;
		}
		
		String orgAlias = "", soql = "";
		
		// With 2 or 4 arguments the first one is the org alias
		if ( argList.size() == 4 || argList.size() == 2 ) {
			orgAlias = argList.get( 0 );
			soql = functionOperand.getArgs().get( 1 );
		} else if ( !argList.isEmpty() ) {
			soql = functionOperand.getArgs().get( 0 );
		}
		
		ZSfContext context;
		
		try {
			context = StringUtils.isBlank( orgAlias ) ? contextService.getSfContextForDefaultOrg() : contextService.getSfContextByOrgAlias( orgAlias );
		} catch ( Exception e ) {
			final String errMsg = "Unexpected error at getting context. " + e.getMessage();
			messages.addErrorMessage( errMsg );
			logger.error( errMsg, e );
			return messages;
		}

		// Runs after the context lookup, so an unknown alias is reported before its format is
		// checked.
		validateTypeOfArgs( argList, messages );
		
		if ( messages.hasAnyErrors() ) {
			return messages;
		}

		validateSOQLSyntax( soql, messages );
		
		if ( messages.hasAnyErrors() ) {
			return messages;
		}
		
		String connectionId = "";
		
		try {
			connectionId = credentialsService.getCredentials( context ).getConnectionId();
		} catch ( Exception e ) {
			final String errMsg = "Unexpected error at getting SF connection Id from context ";
			messages.addErrorMessage( errMsg );
			logger.error( errMsg, e );
			return messages;
		}
		
		String query = buildSOQL( functionOperand.getArgs().isEmpty() ? null : soql, true, connectionId );
		 
		// Sends a real request; any exception it raises becomes the error shown to the user.
		validateSOQLRequest( context, query, messages );
		
		return messages;
	}
	
	private String buildSOQL ( final String whereBody, final boolean forValidation, final String connectionId ) {
		// Selects the issue name through the junction object, exposing the related case as alias
		// case and the issue as zissue for use in the condition.
		String soql = "SELECT zsfjira__ZIssue__r.Name FROM zsfjira__ZIssue_SF__c zissue_sf,zissue_sf.zsfjira__Case__r case, zissue_sf.zsfjira__ZIssue__r zissue";
		
		String whereSoql = "";
		
		String tailSoql = "";
		
		if ( whereBody != null && !whereBody.isEmpty() ) {
			// Splits off a trailing ORDER BY or LIMIT so it stays after the WHERE clause; the
			// parentheses keep an OR inside the condition from escaping the connection filter
			// ANDed after it.
			final int tailStart = findTrailingClauseStart( whereBody );
			tailSoql = whereBody.substring( tailStart );
			whereSoql += " WHERE (" + whereBody.substring( 0, tailStart ) + ")";
		}
		
		if( !StringUtils.isBlank( connectionId ) ) {
			if ( whereSoql.isEmpty() ) {	
				whereSoql += " WHERE ";
			} else {
				whereSoql += " AND ";
			}
			
			// Example: condition "case.Status = 'New' ORDER BY case.CreatedDate" with id abc gives
			// WHERE (case.Status = 'New') AND zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='abc'
			// followed by the ORDER BY part.
			whereSoql += "zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='" + connectionId + "' ";
		}
		
		soql += whereSoql + tailSoql;
		
		if ( forValidation ) {
			// The whole query, string literals included, is lowercased before the limit check; the
			// rewritten query is only used to check the query and its results are ignored.
			soql = soql.toLowerCase();
			if ( soql.matches( ".*(\\s|\\t)+limit(\\s|\\t)+.*" ) ) {
				// A query with "limit 50" becomes "limit 1"; one with no limit gets " limit 1"
				// appended, so validation fetches one row at most.
				soql = soql.replaceAll( "limit\\s+\\d+", "limit 1" );
			} else {
				soql += " limit 1";
			}
		}
		
		return soql;
	}

	private int findTrailingClauseStart( final String whereBody ) {
		// Matches order by or limit only with whitespace on both sides, case-insensitively; the
		// returned index is the whitespace before the keyword.
		final Matcher matcher = Pattern.compile( "(?i)\\s(order\\s+by|limit)\\s" ).matcher( whereBody );
		while ( matcher.find() ) {
			// An even count of single quotes before the match means it lies outside a string
			// literal; in "Subject = 'a limit b'" the match has one quote before it and is
			// skipped.
			if ( StringUtils.countMatches( whereBody.substring( 0, matcher.start() ), "'" ) % 2 == 0 ) {
				return matcher.start();
			}
		}
		// No trailing clause found means the whole body is the condition and the tail is empty.
		return whereBody.length();
	}

	private void processJsonResponse( final JSONArray records, final FunctionOperand functionOperand, final Set<String> issueKeys ) {
		
		try {
			for ( int i = 0; i < records.length(); i++ ) {
				// Each record must carry the nested zsfjira__ZIssue__r object with a Name; the
				// first malformed record ends this page's loop, keeping keys already added.
				issueKeys.add( records.getJSONObject( i ).getJSONObject( "zsfjira__ZIssue__r" ).getString( "Name" ) );
			}
		} catch ( Exception e ) {
			logger.error( "Failed to process Records Array -> " + records.toString(), e );
		}
		
	}
	
	private void validateMaxNumberOfArgs( final List<String> argList, final MessageSet messageSet ) {
		if ( argList.size() > 4 ) {
			messageSet.addErrorMessage(  "Function 'sfquery' expected 'less of '4' arguments but received '" + argList.size() + "'." );
		}
	}
	
	private void validateTypeOfArgs( final List<String> argList, final MessageSet messageSet ) {
		final int argsCounter = argList.size();
		
		switch ( argsCounter ) {
			case 1:
				// Zero arguments fall through the switch with no type checks.
				validateSoqlType( argList.get( 0 ), messageSet );
				break;
			case 2:
				validateOrgAliasType( argList.get( 0 ), messageSet );
				validateSoqlType( argList.get( 1 ), messageSet );
				break;
			case 3:
				validateSoqlType( argList.get( 0 ), messageSet );
				validateStartPageType( argList.get( 1 ), messageSet );
				validateMaxPagesType( argList.get( 2 ), messageSet );
				break;
			case 4:
				validateOrgAliasType( argList.get( 0 ), messageSet );
				validateSoqlType( argList.get( 1 ), messageSet );
				validateStartPageType( argList.get( 2 ), messageSet );
				validateMaxPagesType( argList.get( 3 ), messageSet );
				break;
	    }
	}
	
	private void validateSoqlType( final String soqlParam, final MessageSet messageSet ){
		boolean isOk;
		
		try {
			// A condition that parses as a float, such as "42" or "3.5", is rejected; parse
			// failure means it is accepted.
			Float.valueOf( soqlParam );
			isOk = false;
		}catch( Exception e ){
			isOk = true;
		}
		
		if ( !isOk ){
			messageSet.addErrorMessage( "SOQL Argument '" + soqlParam + "' cannot be a number." );
		}
	}
	
	private void validateOrgAliasType( final String orgAliasParam, final MessageSet messageSet ){
		// The alias rule itself lives in OrgAliasInputValidator; the message states the rule to
		// the user.
		if ( !orgAliasInputValidator.validate( orgAliasParam ) ) {
			messageSet.addErrorMessage( "Org Alias Argument '" + orgAliasParam + "' is invalid. Org Alias must have three or more (max 10) alphanumeric characters." );
		}

	}
	
	private void validateStartPageType( final String startParam, final MessageSet messageSet ) {
		boolean error = false;
		
		try {
			final int start = Integer.parseInt( startParam );
			
			// 0 is accepted and means start from the first page.
			if ( start < 0 ) {
				error = true;
			}
			
		}catch ( Exception e ) {
			error = true;
		}
		
		if ( error ) {
			messageSet.addErrorMessage( "Start Page Argument '" + startParam + "' must be an integer equal or greater than 0." );
		}
	}
	
	private void validateMaxPagesType( final String maxPagesParam, final MessageSet messageSet ) {
		boolean error = false;
		
		try {
			final int maxPages = Integer.parseInt( maxPagesParam );
			
			// Must be at least 1 when given; getValues uses -1 internally when this argument is
			// absent.
			if ( maxPages < 1 ) {
				error = true;
			}
			
		} catch ( Exception e ) {
			error = true;
		}
		
		if ( error ) {
			messageSet.addErrorMessage( "Max Pages Argument '" + maxPagesParam + "' must be an integer equal or greater than 1." );
		}
	}
	
	private void validateSOQLSyntax( final String whereBody, final MessageSet messageSet ) {
		
		// Only the leading keyword is checked, case-insensitively; an empty condition passes.
		if ( whereBody.toLowerCase().startsWith( "select" ) ) {
			messageSet.addErrorMessage( "Invalid SOQL Condition. Condition cannot start with SELECT. Examples of valid conditions are: \"case.Status = 'On Hold'\", \"case.Account.Name = 'Acme Inc.' AND case.Origin = 'Email'\"" );
		}
		
	}
	
	private void validateSOQLRequest( final ZSfContext context, final String query, final MessageSet messageSet ) {
		
		final long startTimer = System.currentTimeMillis();
		
		try {
			resourceService.executeJqlAsSoql( context, query );
		} catch ( Exception e ) {
			// Falls back to a fixed hint when the exception carries no message.
			final String message = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "See logs to find out what went wrong.";
			messageSet.addErrorMessage( "Failed to get Related Issues from Salesforce. " + message );
			logger.warn( "Failed validating SOQL Query", e );
		}
		
		final long endTimer = System.currentTimeMillis();
		
		logger.debug( "Valitate Query Syntax tooks " + ( endTimer - startTimer ) + "ms." );
	}
	
	private boolean mustItJump( final int startPage ) {
		
		// Only a positive start page needs the extra request that rebuilds the next-records URL.
		if ( startPage > 0 ) {
			return true;
		}
		
		return false;
	}
	
	private String buildNextRecordsUrl( final ZSfContext context, final String query, final int startPage ) {
		logger.debug( "Entering to buildNextRecordsUrl(query='" + query + "', startPage=" + startPage + ")" );
		
		// The new URL offset is startPage times this value; startPage 3 gives an offset of 6000.
		final int multiplier = 2000;
		
		try {
			// Runs the first page only to obtain a nextRecordsUrl to rewrite; if all rows fit on
			// one page there is none and null is returned.
			final JSONObject response = resourceService.executeJqlAsSoql( context, query );
			
			if ( response == null || !response.has( "nextRecordsUrl" ) ) {
				return null;
			}

			String nextRecordsUrl = response.getString( "nextRecordsUrl" );
			
			// The URL must split on "-" into exactly two parts; the part before the dash is kept
			// and the part after is replaced by the computed offset.
			String[] result = nextRecordsUrl.split( "-" );
			
			if ( result.length != 2 ) {
				return null;
			}

			String builtNextRecordsUrl = result[0] + "-" + startPage * multiplier;
			
			logger.debug( "Built Next Record URL -> " + builtNextRecordsUrl );
			
			// Returns the same string logged above, for example the first part followed by "-6000"
			// for startPage 3.
			return result[0] + "-" + startPage * multiplier;
				
		}catch ( Exception e ) {
			String message = "Failed to build Next Records Url. ";
			logger.error( message, e );
			return null;
		}
				
	}
	
}
