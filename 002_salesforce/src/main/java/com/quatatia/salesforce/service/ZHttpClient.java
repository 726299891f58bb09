/*
 * Declares an HTTP executor with a connection timeout, whose execute call may fail with IO or
 * missing-algorithm errors.
 */
package com.quatatia.salesforce.service;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface ZHttpClient{

	public long getConnectionTimeout();

	HttpResponse execute(HttpRequestBase httpRequestBase) throws IOException, NoSuchAlgorithmException;

}
