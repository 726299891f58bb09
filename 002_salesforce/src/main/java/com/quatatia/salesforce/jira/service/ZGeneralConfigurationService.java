/*
 * Declares how a general configuration edit bean is checked and stored: validate returns a result
 * object, and save returns nothing.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.jira.rest.beans.ZEditConfigurationBean;
import com.quatatia.salesforce.jira.service.results.ZGeneralConfigurationResult;

public interface ZGeneralConfigurationService {

    ZGeneralConfigurationResult validate(final ZEditConfigurationBean zEditConfigurationBean);

    void save(final ZEditConfigurationBean zEditConfigurationBean);

}
