/*
 * Converts a JIRA Version into a ZVersionBean by copying its archive and release flags,
 * description, name, dates, id and owning project's name; createVersionWithUri reuses that
 * conversion and then adds the self URI.
 */
package com.quatatia.salesforce.rest.beans;

import com.atlassian.jira.project.version.Version;

import java.net.URI;

public class ZVersionBeanFactory {

	public ZVersionBean createVersion(Version version){

		ZVersionBean versionBean = new ZVersionBean();
		versionBean.setArchived(version.isArchived());
		versionBean.setDescription(version.getDescription());
		// The long id is stored as its decimal string, so 10000 becomes "10000".
		versionBean.setId(Long.toString(version.getId()));
		versionBean.setName(version.getName());
		versionBean.setProject(version.getProjectObject().getName());
		versionBean.setReleased(version.isReleased());
		versionBean.setReleaseDate(version.getReleaseDate());
		versionBean.setStartDate(version.getStartDate());

		return versionBean;
	}

	public ZVersionBean createVersionWithUri(Version version, URI versionUri){
		ZVersionBean versionBean = createVersion(version);
		versionBean.setSelf(versionUri);

		return versionBean;
	}

}
