/*
 * Builds a Salesforce composite REST request from a list of sub-requests, posts it as one HTTP
 * call, and turns any failed sub-request into a single exception. Callers configure it fluently:
 * they add CompositeRequestItem entries, optionally set allOrNone and a general error message,
 * then call execute. execute serialises the items in insertion order and hands the sending to
 * SalesforceRequest, together with the stored tokens, connection id, validator and HTTP client. It
 * then checks the returned compositeResponse array index by index, matching the i-th response to
 * the i-th item's endpoint and error message.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.exception.SfCompositeRequestErrorResponseException;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceCompositeRequest {
	/**
	 * Sent as the composite allOrNone flag. It is false by default, so a failed sub-request does
	 * not make Salesforce roll back the others.
	 */
	private boolean allOrNone = false;
	private final List<CompositeRequestItem> compositeRequestItems;
	/**
	 * One message for the whole request. It is passed to SalesforceRequest, used when wrapping
	 * unexpected failures, and carried by the composite error exception.
	 */
	private String generalErrorMessage;
	private final String compositeRestUrl;
	private Boolean isSandbox;
	private String instanceUrl;
	private String accessToken;
	private String refreshToken;
	private String connectionId;
	private ZSfContext zSfContext;
	private ZHttpClient zHttpClient;
	private ZSalesforceConnectionValidator zSalesforceConnectionValidator;
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public SalesforceCompositeRequest(ZSfContext zSfContext, Boolean isSandbox, String instanceUrl, String accessToken,
			String refreshToken, String connectionId, ZSalesforceConnectionValidator zSalesforceConnectionValidator,
			ZHttpClient zHttpClient) {
		// The endpoint is the instance URL followed by /services/data/v56.0/composite, fixed at
		// construction.
		this.compositeRestUrl = new StringBuilder().append(instanceUrl).append("/services/data/v56.0")
				.append("/composite").toString();
		this.zSfContext = zSfContext;
		this.isSandbox = isSandbox;
		this.instanceUrl = instanceUrl;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.connectionId = connectionId;
		this.zSalesforceConnectionValidator = zSalesforceConnectionValidator;
		this.zHttpClient = zHttpClient;
		this.compositeRequestItems = new ArrayList<>();
	}

	/**
	 * Items keep their insertion order, which is both the order they are sent and the order their
	 * responses are matched back.
	 */
	public SalesforceCompositeRequest addCompositeRequestItem(CompositeRequestItem compositeRequestItem) {
		this.compositeRequestItems.add(compositeRequestItem);
		return this;
	}

	public SalesforceCompositeRequest errorMessage(String errorMessage) {
		this.generalErrorMessage = errorMessage;
		return this;
	}

	public SalesforceCompositeRequest allOrNone(boolean allOrNone) {
		this.allOrNone = allOrNone;
		return this;
	}

	/**
	 * Returns the response from SalesforceRequest. Sub-request failures surface as
	 * SfCompositeRequestErrorResponseException, which must be a subtype of one of the declared
	 * exceptions for this signature to compile.
	 */
	public JSONObject execute() throws JSONException, SfResponseErrorException {
		JSONObject response = null;
		JSONObject composite = new JSONObject();
		composite.put("allOrNone", allOrNone);
		List<JSONObject> compositeRequest = new ArrayList<>();

		CompositeRequestItem compositeRequestItem;
		for (int i = 0; i < this.compositeRequestItems.size(); i++) {
			compositeRequestItem = this.compositeRequestItems.get(i);
			JSONObject compositeRequestObject = new JSONObject().put("method", compositeRequestItem.method).put("url",
					compositeRequestItem.endPoint);
			// A blank reference id is left out rather than sent empty.
			if (StringUtils.isNotBlank(compositeRequestItem.referenceId)) {
				compositeRequestObject.put("referenceId", compositeRequestItem.referenceId);
			}
			// A null body is left out of the sub-request object.
			if (compositeRequestItem.body != null) {
				compositeRequestObject.put("body", compositeRequestItem.body);
			}
			compositeRequest.add(compositeRequestObject);
		}
		composite.put("compositeRequest", compositeRequest);

		HttpEntityEnclosingRequestBase httpRequestBase = new HttpPost(compositeRestUrl);
		try {
            // Asks Salesforce not to apply assignment rules to records written by this request.
            httpRequestBase.setHeader("SForce-Auto-Assign", "FALSE");
            httpRequestBase.setEntity(new StringEntity(composite.toString(), "UTF-8"));
			SalesforceRequest salesforceRequest = new SalesforceRequest(this.zSfContext, isSandbox, this.instanceUrl, this.accessToken, this.refreshToken, this.connectionId,
					httpRequestBase);
			salesforceRequest.setzHttpClient(this.zHttpClient);
			salesforceRequest.errorMessage(this.generalErrorMessage);
			salesforceRequest.setzSalesforceConnectionValidator(this.zSalesforceConnectionValidator);
			response = salesforceRequest.execute();
		} catch (SfResponseErrorException e) {
			// Salesforce error responses pass through unchanged. Any other failure is logged at
			// debug level and wrapped with the general error message.
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new SfResponseErrorException(this.generalErrorMessage, e);
		} finally {
			// Releases the connection even when sending fails, before the response is inspected.
			httpRequestBase.releaseConnection();
		}

		// Runs only after a successful send; a null response passes the check without error.
		checkIfAllCompositeRequestWereCompleted(response, compositeRequestItems);

		return response;
	}

	private void checkIfAllCompositeRequestWereCompleted(JSONObject response,
			List<CompositeRequestItem> compositeRequestItems)
					throws JSONException, SfCompositeRequestErrorResponseException {
		JSONArray compositeResponse;
		JSONObject responses[];
		Integer httpStatusCodes[];
		String sfErrorCodes[];
		String sfErrorMessages[];
		String errorFields[][];
		String errorMessages[];
		boolean hasErrors = false;
		// An absent or null compositeResponse leaves nothing to check, so execute returns the raw
		// response.
		if (response != null && response.has("compositeResponse") && !response.isNull("compositeResponse")) {
			compositeResponse = response.getJSONArray("compositeResponse");
			// Parallel arrays with one slot per sub-response. Error slots stay null for successful
			// entries, while the status code and response are filled for every entry.
			responses = new JSONObject[compositeResponse.length()];
			httpStatusCodes = new Integer[compositeResponse.length()];
			sfErrorCodes = new String[compositeResponse.length()];
			sfErrorMessages = new String[compositeResponse.length()];
			errorFields = new String[compositeResponse.length()][];
			errorMessages = new String[compositeResponse.length()];
			int compositeCount = compositeResponse.length();
			if (compositeCount > 0) {
				JSONObject item;
				for (int compositeIndex = 0; compositeIndex < compositeCount; compositeIndex++) {
					item = compositeResponse.getJSONObject(compositeIndex);
					int httpStatusCode = item.getInt("httpStatusCode");
					httpStatusCodes[compositeIndex] = httpStatusCode;
					// Any status of 400 or more marks the sub-request as failed. For example,
					// statuses 201, 400, 200 fill the error slots at index 1 only and raise one
					// exception that still carries all three statuses.
					if (httpStatusCode >= 400) {
						// Looks up the item at the same index, so this relies on responses
						// arriving in request order and count.
						errorMessages[compositeIndex] = compositeRequestItems.get(compositeIndex).errorMessage;
						logger.error(String.format("On composite Sf request %s error message %s",
								compositeRequestItems.get(compositeIndex).endPoint, errorMessages[compositeIndex]));
						if (item.has("body")) {
							// Only the first entry of the error body array is read.
							JSONObject errorBody = item.getJSONArray("body").getJSONObject(0);
							if (errorBody.has("errorCode")) {
								sfErrorCodes[compositeIndex] = errorBody.getString("errorCode");
								logger.error(String.format("On composite Sf request %s SF errorCode %s",
										compositeRequestItems.get(compositeIndex).endPoint,
										sfErrorCodes[compositeIndex]));
							}
							if (errorBody.has("message")) {
								sfErrorMessages[compositeIndex] = errorBody.getString("message");
								logger.error(String.format("On composite Sf request %s SF error message: %s",
										compositeRequestItems.get(compositeIndex).endPoint,
										sfErrorMessages[compositeIndex]));
							}
							List<String> fields = new ArrayList<>();
							if (errorBody.has("fields")) {
								int fieldsLength = errorBody.getJSONArray("fields").length();
								for (int fieldIndex = 0; fieldIndex < fieldsLength; fieldIndex++) {
									fields.add(errorBody.getJSONArray("fields").get(fieldIndex).toString());
								}
								logger.error(String.format("On composite Sf request %s fields: %s",
										compositeRequestItems.get(compositeIndex).endPoint, String.join(",", fields)));
							}
							// An error body without fields still yields an empty array; a failure
							// with no body leaves this slot null.
							errorFields[compositeIndex] = fields.toArray(new String[0]);
						}
						hasErrors = true;
					}
					JSONArray errorBodies = item.optJSONArray("body");
					// Stores the first object of an array body, or the body itself when it is an
					// object rather than an array.
					responses[compositeIndex] = errorBodies != null && errorBodies.length() > 0 ? errorBodies.optJSONObject(0) : item.optJSONObject("body");
				}
			}

			// Thrown only after every entry has been read, so the exception lists all failures,
			// not just the first.
			if (hasErrors) {
				throw new SfCompositeRequestErrorResponseException(generalErrorMessage, Arrays.asList(errorMessages),
						Arrays.asList(sfErrorCodes), Arrays.asList(sfErrorMessages),
						Arrays.stream(errorFields).map(f -> f == null ? null : Arrays.asList(f)).collect(Collectors.toList()),
						Arrays.asList(httpStatusCodes), Arrays.asList(responses));
			}
		}
	}

	/**
	 * Describes one sub-request. Its fields are set through chained setters and read directly by
	 * the enclosing class.
	 */
	public static class CompositeRequestItem {
		private String endPoint;
		private String referenceId;
		private String method;
		private JSONObject body;
		/**
		 * Per-item message that is logged and reported when this item's response status is 400 or
		 * more.
		 */
		private String errorMessage;

		public CompositeRequestItem endPoint(String endPoint) {
			this.endPoint = endPoint;
			return this;
		}

		public CompositeRequestItem referenceId(String referenceId) {
			this.referenceId = referenceId;
			return this;
		}

		public CompositeRequestItem method(String method) {
			this.method = method;
			return this;
		}

		public CompositeRequestItem body(JSONObject body) {
			this.body = body;
			return this;
		}

		public CompositeRequestItem errorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}

	}

}
