/*
 * Declares a Thread subclass with no members, so starting it runs nothing.
 */
package com.quatatia.salesforce.service;

public class SalesforceTaskPollerThread extends Thread {
}
