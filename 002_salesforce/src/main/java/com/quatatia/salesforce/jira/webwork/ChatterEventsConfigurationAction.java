/*
 * Lets a Jira admin choose which issue event types are marked as checked, stored as entities
 * through ChatterEventService. A GET runs doDefault, which rebuilds eventMap with every flag false
 * and then turns on the flags the store marks checked. A POST runs doExecute, which writes the
 * submitted form values into the store and then reloads eventMap the same way, so the page shows
 * what was stored. Failures are logged only at debug level, set correct to false and put an error
 * into message for the view.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.ChatterEventEntity;
import com.quatatia.salesforce.ao.ChatterEventService;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ChatterEventsConfigurationAction extends JiraWebActionSupport
{
    Logger logger = Logger.getLogger(ChatterEventsConfigurationAction.class);

    public static String ISSUE_ASSIGNED_LABEL = "ISSUE_ASSIGNED";
    public static String ISSUE_CLOSED_LABEL = "ISSUE_CLOSED";
    public static String ISSUE_COMMENTED_LABEL = "ISSUE_COMMENTED";
    public static String ISSUE_GENERICEVENT_LABEL = "ISSUE_GENERICEVENT";
    public static String ISSUE_MOVED_LABEL = "ISSUE_MOVED";
    public static String ISSUE_REOPENED_LABEL = "ISSUE_REOPENED";
    public static String ISSUE_RESOLVED_LABEL = "ISSUE_RESOLVED";
    public static String ISSUE_UPDATED_LABEL = "ISSUE_UPDATED";
    public static String ISSUE_WORKLOG_DELETED_LABEL = "ISSUE_WORKLOG_DELETED";
    public static String ISSUE_WORKLOG_UPDATED_LABEL = "ISSUE_WORKLOG_UPDATED";
    public static String ISSUE_WORKLOGGED_LABEL = "ISSUE_WORKLOGGED";
    public static String ISSUE_WORKSTARTED_LABEL = "ISSUE_WORKSTARTED";
    public static String ISSUE_WORKSTOPPED_LABEL = "ISSUE_WORKSTOPPED";

    // Keyed by event type id, each holding a label and a checked flag; the LinkedHashMap keeps the
    // order set up in initEventMap, so the view lists events in that order.
    private Map<Long, Pair<String,Boolean>> eventMap = new LinkedHashMap<>();
    
    private String actionForm;
    
    private ChatterEventService chatterEventService;
    
    private String message;
    private boolean correct;
	
	public ChatterEventsConfigurationAction(ChatterEventService chatterEventService)
	{
		this.chatterEventService = chatterEventService;
	}
	
    public String doDefault() throws Exception
    {
    	// The flag is reset here and is set to false only if loading throws.
    	correct = true;
    	this.initEventMap();
    	try
    	{
    		loadValuesFromAO();
    	}
    	catch(Exception e)
    	{
    		correct = false;
        	message = "Error: It was not possible to load values.";
        	
        	if (logger.isDebugEnabled()) 
        	{
        		logger.debug(e.getMessage());
			}
    	}
    	
    	return "success";
    }

    @RequiresXsrfCheck
	protected String doExecute() throws Exception
    {
    	correct = true;
    	this.initEventMap();
    	try
    	{
    		saveValuesInAO();
    	}
    	catch(Exception e)
    	{
    		if (logger.isDebugEnabled()) 
        	{
        		logger.debug(e.getMessage());
        	}
    		correct = false;
    		message = "Error: It was not possible to save values.";
    	}
    	try
    	{
    		loadValuesFromAO();
    	}
    	catch(Exception e)
    	{
    		if (logger.isDebugEnabled()) 
        	{
        		logger.debug(e.getMessage());
        	}
    		
    		correct = false;
        	message = "Error: It was not possible to load values.";
    	}
    	// Both catch blocks set message, so a null message here means save and load both went
    	// through.
    	if(message == null)
    	{
    		message = "Values Saved";
    		correct = true;
    	}
    	return "success";
    }
	
	private void saveValuesInAO()
	{
		// Every request parameter is scanned; only those with exactly three values and a non-blank
		// first value are taken as event rows.
		Enumeration<String> paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements())
		{
			String paramName = paramNames.nextElement();
			String[] valueForParam = request.getParameterValues(paramName);
			// The values are read by position: index 1 is the checkbox value and index 2 is the
			// event id; the first only has to be non-blank. For example ["x", "on", "42"] stores
			// event 42 as checked, and ["x", "off", "42"] stores it unchecked.
			if(valueForParam.length == 3 && valueForParam[0] != null && !valueForParam[0].trim().isEmpty())
			{
				valueForParam[0] = valueForParam[0].trim();
				valueForParam[1] = valueForParam[1].trim();
				valueForParam[2] = valueForParam[2].trim();
				// A non-numeric id makes Long.parseLong throw NumberFormatException, which stops
				// the loop and is caught in doExecute.
				ChatterEventEntity chatterEvent = chatterEventService.getEventByKey(Long.parseLong(valueForParam[2]));
				if(chatterEvent == null)
				{
					// A new entity takes the submitted flag as is; the forced-unchecked rule below
					// applies only when the entity already exists.
					chatterEventService.create(Long.parseLong(valueForParam[2]), valueForParam[1].equals("on"));
					if (logger.isDebugEnabled()) 
	                {
	                    logger.debug("Added correctly " + Arrays.deepToString(valueForParam));
	                }
				}
				else
				{
					// comment edit/delete and issue create/delete events are always stored unchecked
					if(Long.parseLong(valueForParam[2]) == EventType.ISSUE_COMMENT_EDITED_ID || Long.parseLong(valueForParam[2]) == EventType.ISSUE_COMMENT_DELETED_ID || Long.parseLong(valueForParam[2]) == EventType.ISSUE_CREATED_ID || Long.parseLong(valueForParam[2]) == EventType.ISSUE_DELETED_ID)
					{
						chatterEvent.setChecked(false);
					}
					else
					{
						chatterEvent.setChecked(valueForParam[1].equals("on"));
					}
					chatterEventService.update(chatterEvent);
				}
			}
        }
	}
	
	private void initEventMap()
	{
		// Each call puts fresh pairs with false flags, replacing any earlier ones, so flags left
		// from a previous load never carry over.
		eventMap.put(EventType.ISSUE_ASSIGNED_ID, new Pair<String,Boolean>(ISSUE_ASSIGNED_LABEL, false));
	    eventMap.put(EventType.ISSUE_CLOSED_ID, new Pair<String,Boolean>(ISSUE_CLOSED_LABEL, false));
	    eventMap.put(EventType.ISSUE_COMMENTED_ID, new Pair<String,Boolean>(ISSUE_COMMENTED_LABEL, false));
	    eventMap.put(EventType.ISSUE_GENERICEVENT_ID, new Pair<String,Boolean>(ISSUE_GENERICEVENT_LABEL, false));
	    eventMap.put(EventType.ISSUE_MOVED_ID, new Pair<String,Boolean>(ISSUE_MOVED_LABEL, false));
	    eventMap.put(EventType.ISSUE_REOPENED_ID, new Pair<String,Boolean>(ISSUE_REOPENED_LABEL, false));
	    eventMap.put(EventType.ISSUE_RESOLVED_ID, new Pair<String,Boolean>(ISSUE_RESOLVED_LABEL, false));
	    eventMap.put(EventType.ISSUE_UPDATED_ID, new Pair<String,Boolean>(ISSUE_UPDATED_LABEL, false));
	    eventMap.put(EventType.ISSUE_WORKLOG_DELETED_ID, new Pair<String,Boolean>(ISSUE_WORKLOG_DELETED_LABEL, false));
	    eventMap.put(EventType.ISSUE_WORKLOG_UPDATED_ID, new Pair<String,Boolean>(ISSUE_WORKLOG_UPDATED_LABEL, false));
	    eventMap.put(EventType.ISSUE_WORKLOGGED_ID, new Pair<String,Boolean>(ISSUE_WORKLOGGED_LABEL, false));
	    eventMap.put(EventType.ISSUE_WORKSTARTED_ID, new Pair<String,Boolean>(ISSUE_WORKSTARTED_LABEL, false));
	    eventMap.put(EventType.ISSUE_WORKSTOPPED_ID, new Pair<String,Boolean>(ISSUE_WORKSTOPPED_LABEL, false));
	}
	
	private void loadValuesFromAO()
	{
		for(ChatterEventEntity event : chatterEventService.all())
		{
			// Only checked entities change the map; unchecked ones leave the default false that
			// initEventMap set.
			if(event.getChecked())
			{
				Pair<String, Boolean> chatterEvent = eventMap.get(event.getEventKey());
				// Stored events whose key is not one of the types put into eventMap by
				// initEventMap are skipped and never appear on the page.
				if(chatterEvent != null)
				{
					chatterEvent.setSecond(event.getChecked());
					// The pair was already changed in place, so this put only writes the same
					// object back under the same key.
					eventMap.put(event.getEventKey(), chatterEvent);
				}
			}
		}
	}
	
	public String getActionForm()
	{
		return actionForm;
	}

	public void setActionForm(String actionForm)
	{
		this.actionForm = actionForm;
	}

	public Map<Long, Pair<String, Boolean>> getEventMap()
	{
		return eventMap;
	}

	public void setEventMap(Map<Long, Pair<String, Boolean>> eventMap)
	{
		this.eventMap = eventMap;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isCorrect()
	{
		return correct;
	}

	public void setCorrect(boolean correct)
	{
		this.correct = correct;
	}

	// A mutable pair the view reads through getFirst for the label and getSecond for the checked
	// flag; as an inner class, each instance belongs to an action instance.
	public class Pair<L,R>
	{

	    private L l;
	    private R r;
	    public Pair(L l, R r){
	        this.l = l;
	        this.r = r;
	    }
	    public L getFirst(){ return l; }
	    public void setFirst(L l){ this.l = l; }
	    public R getSecond(){ return r; }
	    public void setSecond(R r){ this.r = r; }
	}
}
