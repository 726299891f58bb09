/*
 * Turns stored Salesforce connection records into ZSfContext values holding the connection's ID,
 * org id and org alias. A context can be looked up by org id, org alias, request, default flag, a
 * set of org ids, or all at once. The single-result lookups share one pattern: a failure inside
 * ZCSalesforceConnectionService is wrapped in ZSfContextServiceException, while a lookup that
 * finds nothing throws MissingSalesforceAuthenticationException, so callers can tell a broken
 * lookup from an org with no connection. The request path validates the org id and then delegates
 * to the org id lookup.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.util.URIParamsUtil;
import com.quatatia.salesforce.service.exception.MissingSalesforceAuthenticationException;
import com.quatatia.salesforce.service.exception.ZSfContextServiceException;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

public class ZSfContextServiceImpl implements ZSfContextService {

    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    /**
     * Created here rather than injected, and used only by getSfContextBySfRequest to check the org
     * id before any lookup.
     */
    private final InputValidator objectIdInputValidator;

    public ZSfContextServiceImpl(ZCSalesforceConnectionService zcSalesforceConnectionService) {
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @Override
    public ZSfContext getSfContextByOrgId(String orgId) throws Exception {

        ZCSalesforceConnection zcSalesforceConnection = null;

        // Only the lookup itself is inside the try, so the
        // MissingSalesforceAuthenticationException thrown below for a null result is not
        // rewrapped.
        try {
            zcSalesforceConnection = this.zcSalesforceConnectionService.findByOrgId(orgId);
        } catch (Exception exception) {
            throw new ZSfContextServiceException("Unable to find Salesforce connection's context by Org Id.", exception);
        }

        if (zcSalesforceConnection == null) {
            throw new MissingSalesforceAuthenticationException();
        }

        return new ZSfContext(zcSalesforceConnection.getID(), zcSalesforceConnection.getOrgId(), zcSalesforceConnection.getOrgAlias());
    }

    @Override
    public ZSfContext getSfContextByOrgAlias(String orgAlias) throws Exception {

        ZCSalesforceConnection zcSalesforceConnection = null;

        try {
            zcSalesforceConnection = this.zcSalesforceConnectionService.findByOrgAlias(orgAlias);
        } catch (Exception exception) {
            throw new ZSfContextServiceException("Unable to find Salesforce connection's context by Org Alias.", exception);
        }

        if (zcSalesforceConnection == null) {
            throw new MissingSalesforceAuthenticationException();
        }

        return new ZSfContext(zcSalesforceConnection.getID(), zcSalesforceConnection.getOrgId(), zcSalesforceConnection.getOrgAlias());
    }

    @Override
    public ZSfContext getSfContextBySfRequest(HttpServletRequest request) throws Exception {
        // The org id comes from the request through URIParamsUtil; if it fails
        // ObjectIdInputValidator the call stops with ZSfContextServiceException and no connection
        // lookup is made.
        String orgId = URIParamsUtil.getSFOrgIDHeader(request);

        if (!this.objectIdInputValidator.validate(orgId)) {
            throw new ZSfContextServiceException("Invalid Org Id.");
        }

        return getSfContextByOrgId(orgId);
    }

    @Override
    public ZSfContext getSfContextForDefaultOrg() throws Exception {

        List<ZCSalesforceConnection> zcSalesforceConnection = null;

        try {
            zcSalesforceConnection = this.zcSalesforceConnectionService.findByDefaultOrg(true);
        } catch (Exception exception) {
            throw new ZSfContextServiceException("Unable to find Salesforce connection's context for Default Org.", exception);
        }

        // Exactly one connection flagged as default is required: zero means no org is set up, and
        // two or more is treated as an error instead of picking one.
        if (zcSalesforceConnection.isEmpty()) {
            throw new MissingSalesforceAuthenticationException();
        }

        if (zcSalesforceConnection.size() > 1) {
            throw new ZSfContextServiceException("Unable to find the Salesforce connection's context. Several default Salesforce connections were found.");
        }

        return new ZSfContext(zcSalesforceConnection.get(0).getID(), zcSalesforceConnection.get(0).getOrgId(), zcSalesforceConnection.get(0).getOrgAlias());
    }

    @Override
    public List<ZSfContext> getSfContextsByOrgIds(Set<String> orgIds) {

        // Not wrapped in a try, so failures from findByOrgIds reach the caller unchanged; a null
        // list passes through as null, and contexts keep the order the service returns.
        List<ZCSalesforceConnection> zcSalesforceConnections = this.zcSalesforceConnectionService.findByOrgIds(orgIds);

        if (zcSalesforceConnections == null) {
            return null;
        }

        return zcSalesforceConnections.stream()
                .map(zcSalesforceConnection -> new ZSfContext(zcSalesforceConnection.getID(), zcSalesforceConnection.getOrgId(), zcSalesforceConnection.getOrgAlias()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ZSfContext> getAllSfContexts() throws Exception {
        List<ZCSalesforceConnection> zcSalesforceConnections = null;
        List<ZSfContext> sfContexts = new LinkedList<>();
        // The try covers both listAll and the copy loop, so an exception from either is rethrown
        // as ZSfContextServiceException; an empty list yields an empty LinkedList.
        try {
            zcSalesforceConnections = this.zcSalesforceConnectionService.listAll();
            for (ZCSalesforceConnection zcSalesforceConnection : zcSalesforceConnections) {
                sfContexts.add(new ZSfContext(zcSalesforceConnection.getID(), zcSalesforceConnection.getOrgId(), zcSalesforceConnection.getOrgAlias()));
            }
            return sfContexts;
        } catch (Exception exception) {
            throw new ZSfContextServiceException("Unable to find Salesforce connection's context for Default Org.", exception);
        }
    }

    @Override
    public int countSfContexts() throws Exception {
        try {
            // The service's count is returned as is; only failures are translated.
            return this.zcSalesforceConnectionService.count();
        } catch (Exception exception) {
            throw new ZSfContextServiceException("Unable to count sf connections.", exception);
        }
    }
}
