/*
 * Carries one issue-tracker report through the scoring code: its keys, summary, description,
 * version, bug type and stemmed search words. It also keeps a run-parameter map whose project name
 * and version track the project key and version. The full-field constructor and the two setters
 * write those entries as the values change, and getProjectRunParams builds the map lazily for an
 * instance created empty. The lexical scorer reads this map to look up per-project configuration,
 * and reads the summary and description to find class names.
 */
package com.galreza.term.score.domain;

import com.galreza.configuration.GalreZaPropertyKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class BugReport {

	/**
	 * Values meant for bugType; getSearchQuery appends "-Defect" to whichever one is set.
	 */
	public static final String JIRA_BUG_TYPE = "JIRA";
	public static final String IDE_BUG_TYPE = "IDE";

	String projectId;

	/*
	 * key of the project, e.g. its name
	 */
	String projectKey;

	String issueId;

	/*
	 * key of the issue in the issue tracker
	 */
	String issueKey;

	/*
	 * e.g. Type hierarchy not proper for multiple interfaces
	 */
	String summary;

	/*
	 * e.g. For multiple interfaces type hierarchy does not work proper e.g.
	 * interface I1; interface I2; class C1; class C2;
	 *
	 * I1,I2 - C1 extends I1; C2 extends I2;
	 *
	 * C3 implements I1,I2
	 *
	 * not working
	 */
	String description;

	/*
	 * version of the project where the bug was found
	 */
	String version;

	String bugType;

	Map<String, String> searchWordsStems;

	/**
	 * Only PROJECT_NAME and PROJECT_VERSION are written here; the map stays null after the
	 * no-argument constructor until a setter or getProjectRunParams creates it.
	 */
	Map<GalreZaPropertyKey, String> projectRunParams;

	public BugReport(String projectId, String projectKey, String issueId, String issueKey, String version) {
		this.projectId = projectId;
		this.projectKey = projectKey;
		this.issueId = issueId;
		this.issueKey = issueKey;
		this.version = version;
		projectRunParams = new HashMap<GalreZaPropertyKey, String>();
		projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, projectKey);
		projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, version);
	}

	public BugReport() {
		super();
	}

	/**
	 * Creates an empty run-parameter map, so getProjectRunParams returns it without name or
	 * version entries until setProjectKey or setVersion is called.
	 */
	public BugReport(String issueKey, String summary, String description) {
		this.issueKey = issueKey;
		this.summary = summary;
		this.description = description;
		projectRunParams = new HashMap<GalreZaPropertyKey, String>();
	}

	public String getProjectKey() {
		return projectKey;
	}

	/**
	 * Also writes PROJECT_NAME, creating the map if needed, so configuration lookups follow the
	 * new key.
	 */
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
		if (projectRunParams == null) {
			projectRunParams = new HashMap<GalreZaPropertyKey, String>();
		}
		projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, projectKey);
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Mirrors the new version into PROJECT_VERSION, as setProjectKey does for the name.
	 */
	public void setVersion(String version) {
		this.version = version;
		if (projectRunParams == null) {
			projectRunParams = new HashMap<GalreZaPropertyKey, String>();
		}
		projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, version);
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * Returns four query parts in fixed order: key, summary, description, and the bug type with
	 * "-Defect" appended, e.g. "IDE-Defect".
	 */
	public String[] getSearchQuery() {
		return new String[] { issueKey, summary, description, bugType + "-Defect" };
	}

	public String getBugType() {
		return bugType;
	}

	public void setBugType(String bugType) {
		this.bugType = bugType;
	}

	public Map<String, String> getSearchWordsStems() {
		return searchWordsStems;
	}

	public void setSearchWordsStems(Map<String, String> uniqueWordsStems) {
		this.searchWordsStems = uniqueWordsStems;
	}

	/**
	 * Fills the map from the current key and version only when none exists; an existing map is
	 * returned as is, even if it lacks those entries.
	 */
	public Map<GalreZaPropertyKey, String> getProjectRunParams() {
		if (projectRunParams == null) {
			projectRunParams = new HashMap<GalreZaPropertyKey, String>();
			projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, projectKey);
			projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, version);
		}
		return projectRunParams;
	}

}
