package com.quatatia.salesforce.rest.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the sync resource: whether the request went through, its messages, information on the process and
 * the JSON of the fields Salesforce hid from the sync.
 */
public class ZSyncBean {

	private boolean success;
	private List<String> messages = new ArrayList<>();
	private List<String> info = new ArrayList<>();
	private String json_hidden_fields;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<String> getMessages() {
		return messages;
	}

	/** A single message. */
	public void setMessages(String message) {
		this.messages = new ArrayList<>(List.of(message));
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public List<String> getInfo() {
		return info;
	}

	public void setInfo(List<String> info) {
		this.info = info;
	}

	public String getJson_hidden_fields() {
		return json_hidden_fields;
	}

	public void setJson_hidden_fields(String json_hidden_fields) {
		this.json_hidden_fields = json_hidden_fields;
	}
}
