/*
 * Stores one source file name of a project version with its creation and update times. The name,
 * project and version together form the key FileDataRepository looks rows up by, and
 * ChangeRequestData links to these rows.
 */
package com.galreza.domain;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A source file of a project version that was suggested for a change request.
 */
@Entity
public class FileData {

	/**
	 * Assigned by the database on insert, so it is null before the first save.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String fileName;

	private String projectName;

	private String projectVersion;

	private Timestamp created;

	private Timestamp lastUpdated;

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectVersion(String projectVersion) {
		this.projectVersion = projectVersion;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
