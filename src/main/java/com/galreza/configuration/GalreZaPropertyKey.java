/*
 * Names each project setting and the property it is read from; getValue returns that name, for
 * example PATH_TO_PROJECT_SRC gives "path.to.project", which the command-line tests set as a
 * system property.
 */
package com.galreza.configuration;

/**
 * Keys of the project settings stored per project and version; each value is the name of the
 * property it is read from.
 */
public enum GalreZaPropertyKey {

	/**
	 * Stored settings rows key their JSON by the constant name, such as "PROJECT_STATUS", so
	 * renaming a constant changes the key its value is stored and found under.
	 */
	PROJECT_NAME("project.name"),
	PROJECT_VERSION("project.version"),
	PATH_TO_PROJECT_SRC("path.to.project"),
	PROJECT_LANGUAGE("project.language"),
	PROJECT_STATUS("project.status"),
	FIRST_KEYWORD_INDEX("firstKeyWordIndex"),
	SECOND_KEYWORD_INDEX("secondKeyWordIndex"),
	PENULTIMATE_KEYWORD_INDEX("beforeLastKeyWordIndex"),
	LAST_KEYWORD_INDEX("lastKeyWordIndex"),
	JIRA_FROM_STATUS("jira.from.status"),
	JIRA_TO_STATUS("jira.to.status"),
	JIRA_REST_SERVICE_ISSUE_URI("jira.rest.service.issue.uri"),
	JIRA_REST_SERVICE_PROXY_URI("jira.rest.service.proxy.uri"),
	JIRA_USER_NAME("jira.user.name"),
	JIRA_USER_PWD("jira.user.password"),
	JIRA_SURVEY_URL("surveyURL.jira.controller"),
	MAX_HITS_TO_DISPLY_JIRA("maxHitsToDisplay.jira.controller"),
	MAX_HITS_TO_DISPLY_IDE("maxHitsToDisplay.ide.controller"),
	KEY_POSITION_SCORES("keyPositionScores"),
	STACK_TRACE_SCORES("stackTraceScores"),
	TERM_SCORES("textTermScores"),
	THIRD_PARTY_PACKAGES_TO_EXCLUDE("thirdPartyPackageNameToExclude");

	private final String value;

	GalreZaPropertyKey(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
