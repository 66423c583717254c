/*
 * Stores the settings of one project name and version as a single JSON text keyed by
 * GalreZaPropertyKey constant names, with creation and last-update times.
 */
package com.galreza.domain;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The settings of one project version, stored as one JSON text of property keys and values.
 */
@Entity
public class ProjectConfigData {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String projectName;

	private String projectVersion;

	/**
	 * For example {"PROJECT_STATUS" : "indexing"}; as a Lob, the text length is not capped the way
	 * a normal column would cap it.
	 */
	@Lob
	private String propertyValues;

	private Timestamp creationDate;

	/**
	 * fetchCurrentConfig orders by this time, newest first, then by id.
	 */
	private Timestamp lastUpdated;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public void setProjectVersion(String projectVersion) {
		this.projectVersion = projectVersion;
	}

	public String getPropertyValues() {
		return propertyValues;
	}

	public void setPropertyValues(String propertyValues) {
		this.propertyValues = propertyValues;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
