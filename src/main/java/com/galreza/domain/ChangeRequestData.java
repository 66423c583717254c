/*
 * Persists one ranking request for a bug report: issue key, project name and version, the report
 * text, and the suggested files both as text and as eagerly loaded FileData links.
 * hasNewSummaryAndDescription compares the report text of two requests, and a flag that is not
 * stored carries that outcome with the entity.
 */
package com.galreza.domain;

import java.sql.Timestamp;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A bug report as stored: its issue, summary and description, and the files suggested for it.
 */
@Entity
public class ChangeRequestData {

	/**
	 * The database assigns the id on insert, so a new row has a null id until it is saved; the
	 * repository orders by it to find the latest.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String issueKey;

	private String projectName;

	private String projectVersion;

	@Lob
	private String summary;

	@Lob
	private String description;

	@Lob
	private String filesSuggested;

	private Timestamp lastUpdated;

	/**
	 * Eager fetching loads the linked files with the request, so getFiles works outside the
	 * session that read it.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	private Set<FileData> files;

	/**
	 * Not stored, so every new or loaded instance starts as true until it is set.
	 */
	@Transient
	private boolean summaryAndDescriptionChanged = true;

	/**
	 * True when the other request's summary or description differs from this one's.
	 */
	public boolean hasNewSummaryAndDescription(ChangeRequestData other) {
		// StringUtils.equals treats two nulls as equal, so a null summary on both sides counts as
		// unchanged. An equal summary with description "a" against "b" gives true; a null other
		// throws NullPointerException.
		return !StringUtils.equals(summary, other.summary) || !StringUtils.equals(description, other.description);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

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

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFilesSuggested(String filesSuggested) {
		this.filesSuggested = filesSuggested;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Set<FileData> getFiles() {
		return files;
	}

	public void setFiles(Set<FileData> files) {
		this.files = files;
	}

	public boolean isSummaryAndDescriptionChanged() {
		return summaryAndDescriptionChanged;
	}

	public void setSummaryAndDescriptionChanged(boolean summaryAndDescriptionChanged) {
		this.summaryAndDescriptionChanged = summaryAndDescriptionChanged;
	}
}
