/*
 * Keeps one ProjectConfigData row per project name and version, whose settings are stored as a
 * single string built by ProjectConfigDataJsonConverter. The settings reach the fields through the
 * @Value setters, each with a default after the colon, read from application.properties.
 * performLoadAndPersist checks name and version, builds a run map of name, version and source
 * path, then merges the current settings over any stored ones and saves the row; the run map goes
 * back to the caller. performLoadAndDelete removes the row and then tries to delete the project's
 * data and index directories. main runs the persist path without returning the map.
 */
package com.galreza;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.domain.ProjectConfigData;
import com.galreza.repository.ProjectConfigDataRepository;
import com.galreza.utils.DateUtilities;
import com.galreza.utils.ProjectConfigDataJsonConverter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * This class performs following operations on the ProjectConfigData entity within the repository;
 * 
 * 1. Load properties and persist for the current project. Update if configuration data with matching project name and
 * version already exists. Create new if not exists.
 * 
 * 2. Delete and clean up data for current project 
 */
@Configuration
@PropertySource("classpath:application.properties")
@ConfigurationProperties
@EnableJpaRepositories(value="com.galreza.repository")
public class ProjectConfigUpdater {
	
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	@Autowired
	private ProjectConfigDataRepository configDataRepository;
	
	@Autowired
	private ProjectConfigDataJsonConverter configDataJsonConverter;
	
	/**
	 * Set from project.name; a missing key injects an empty string, which obtainProjectRunParams
	 * rejects.
	 */
	private String projectName;
		
	private String projectVersion;
	
	/**
	 * From path.to.project; this class stores it unchecked, even when empty.
	 */
	private String pathToProjectSource;
	
	private String projectLanguage;
	
	/**
	 * The jira* strings are copied unchanged into the property map; nothing in this class reads or
	 * checks them.
	 */
	private String jiraFromStatus;
	
	private String jiraToStatus;
	
	private String jiraRestServiceIssueURI;
	
	private String jiraRestServiceProxyURI;
	
	private String jiraUserName;
	
	private String jiraUserPassword;
	
	private String jiraSurveyURL;
	
	/**
	 * Kept as text like every setting here; there is no number parsing or range check before it is
	 * saved.
	 */
	private String maxHitsToDisplayJIRA;

	private String maxHitsToDisplayIDE;
	
	/**
	 * The score settings default to comma-separated lists such as 10.0,8.0,6.0,4.0 and are saved
	 * as one string without splitting.
	 */
	private String keyPositionScores;
	
	private String stackTraceScores;
	
	private String textTermScores;
	
	private String excludedThirdPartyPackageName;
	
	/**
	 * The four keyword indexes default to 1, 2, 2 and 1 for first, second, before-last and last,
	 * saved as text.
	 */
	private String firstKeyWordIndex;
	
	private String secondKeyWordIndex;
	
	private String beforeLastKeyWordIndex;
	
	private String lastKeyWordIndex;
	
	/**
	 * Saves the settings without building any repository; it runs the same two steps as
	 * performLoadAndPersist and discards the resulting map.
	 */
	public static void main(String[] args) {
		System.out.println("GalreZa v1.0.0 - Copyright \u00a9 2018 Example Software Ltd. All Rights Reserved.");
		System.out.println("Started ProjectConfigUpdater        - "+  new Date());
		System.out.println("");
		
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
					
		try {
            
			ctx.scan("com.galreza");
    		ctx.refresh();
			
    		Map<GalreZaPropertyKey, String> projectRunParams = new HashMap<GalreZaPropertyKey, String>();
    		
    		ProjectConfigUpdater configUpdater = ctx.getBean(ProjectConfigUpdater.class);
    		
    		// Must run first: it throws on a blank name or version and fills the map that the
    		// lookup in loadAndPersistProperties keys on.
    		configUpdater.obtainProjectRunParams(projectRunParams);
    		
			configUpdater.loadAndPersistProperties(projectRunParams);
		    
		} catch (Exception e ) {
			e.printStackTrace();
			return;
		} finally {
			ctx.close();
			System.out.println("");
			System.out.println("Finished ProjectConfigUpdater - "+  new Date());
		}
	}

	/**
	 * Performs load and persist and returns the project parameters used.
	 */
	public Map<GalreZaPropertyKey,String> performLoadAndPersist() {
		
		// A new map on each call, so calls share no state; only the three run keys go into it, not
		// the merged settings.
		Map<GalreZaPropertyKey,String> projectRunParams = new HashMap<GalreZaPropertyKey, String>();
		
		obtainProjectRunParams(projectRunParams);
		
		loadAndPersistProperties(projectRunParams);
		
		return projectRunParams;
	}
	
	private  Map<GalreZaPropertyKey,String> obtainProjectRunParams(Map<GalreZaPropertyKey,String> projectRunParams) {

		// The ':' in each placeholder gives an empty default, so a missing property arrives here
		// as blank rather than null. For example, project.name=app with no project.version throws.
		if (StringUtils.isBlank(projectName) || StringUtils.isBlank(projectVersion)) {
			throw new IllegalArgumentException("Properties 'project.name' and 'project.version' are required.");
		}
		
		projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, projectName);
		projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, projectVersion);
		// The path is not checked here and may be empty; callers that need it must test it.
		projectRunParams.put(GalreZaPropertyKey.PATH_TO_PROJECT_SRC, pathToProjectSource);
		
		log.info("Project run parameters: " + projectName+ ", " + projectVersion + ", "+ pathToProjectSource);
		
		return projectRunParams;
	}
	
	private void loadAndPersistProperties(Map<GalreZaPropertyKey, String> projectRunParams) {
		
		Map<GalreZaPropertyKey,String> propertyValueMap = new HashMap<GalreZaPropertyKey, String>();
		
		// The lookup uses the exact name and version pair, so a new version of the same project
		// gets a row of its own.
		ProjectConfigData projectConfigData = configDataRepository.findByProjectNameAndProjectVersion( 
				projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME),projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION));
		// For an existing row the stored map is decoded first, so keys not written below keep
		// their stored values; every key written below replaces its stored value.
		if (projectConfigData != null) {
			// Existing project. Load and update
			propertyValueMap.putAll( configDataJsonConverter.propertyValueMapFromString(projectConfigData.getPropertyValues()));
			
			log.info("Existing project properties will be updated for "+projectName + " "+ projectVersion);
		} else {
			// New project
			projectConfigData = new ProjectConfigData();
			projectConfigData.setProjectName(projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME));
			projectConfigData.setProjectVersion(projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION) );
			// Only new rows get a creation date; existing rows keep theirs.
			projectConfigData.setCreationDate(DateUtilities.getCurrentTimestamp());
			
			log.info("New project properties will be created for "+projectName + " "+ projectVersion+ " " + pathToProjectSource);
		}
		
		// Update path
		propertyValueMap.put(GalreZaPropertyKey.PATH_TO_PROJECT_SRC, pathToProjectSource);

		// Each setting from the current properties overwrites the stored one, even when the key
		// was absent and its default was injected, so an earlier custom value is lost unless it is
		// set again.
		propertyValueMap.put(GalreZaPropertyKey.FIRST_KEYWORD_INDEX, firstKeyWordIndex);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_FROM_STATUS, jiraFromStatus);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_REST_SERVICE_ISSUE_URI, jiraRestServiceIssueURI);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI, jiraRestServiceProxyURI);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_TO_STATUS, jiraToStatus);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_USER_NAME, jiraUserName);
		
		// The password goes into the same serialized string as the other settings; this class
		// gives it no separate handling.
		propertyValueMap.put(GalreZaPropertyKey.JIRA_USER_PWD, jiraUserPassword);
		
		propertyValueMap.put(GalreZaPropertyKey.JIRA_SURVEY_URL, jiraSurveyURL);
		
		propertyValueMap.put(GalreZaPropertyKey.KEY_POSITION_SCORES, keyPositionScores);
		
		propertyValueMap.put(GalreZaPropertyKey.LAST_KEYWORD_INDEX, lastKeyWordIndex);
		
		propertyValueMap.put(GalreZaPropertyKey.MAX_HITS_TO_DISPLY_IDE, maxHitsToDisplayIDE);
		
		propertyValueMap.put(GalreZaPropertyKey.MAX_HITS_TO_DISPLY_JIRA, maxHitsToDisplayJIRA);
		
		// beforeLastKeyWordIndex is saved under the PENULTIMATE_KEYWORD_INDEX key.
		propertyValueMap.put(GalreZaPropertyKey.PENULTIMATE_KEYWORD_INDEX, beforeLastKeyWordIndex);
		
		propertyValueMap.put(GalreZaPropertyKey.SECOND_KEYWORD_INDEX, secondKeyWordIndex);
		
		propertyValueMap.put(GalreZaPropertyKey.STACK_TRACE_SCORES, stackTraceScores);
		
		propertyValueMap.put(GalreZaPropertyKey.TERM_SCORES, textTermScores);
		
		propertyValueMap.put(GalreZaPropertyKey.THIRD_PARTY_PACKAGES_TO_EXCLUDE, excludedThirdPartyPackageName);
		
		propertyValueMap.put(GalreZaPropertyKey.PROJECT_LANGUAGE, projectLanguage);
		
		// The merged map becomes the single property string stored on the row.
		projectConfigData.setPropertyValues(configDataJsonConverter.propertyValueMapToString(propertyValueMap));
		
		// Set on both the new and the existing path, so every save refreshes it.
		projectConfigData.setLastUpdated(DateUtilities.getCurrentTimestamp());
		
		// Inserts the new entity or writes back the loaded one.
		configDataRepository.save(projectConfigData);
	}

	/**
	 * Performs load and delete and clean up data. 
	 */
	public void performLoadAndDelete(String projectName, String projectVersion) {
		
		// A missing row is not an error: the delete is skipped and the directory cleanup still
		// runs.
		ProjectConfigData projectConfigData = configDataRepository.findByProjectNameAndProjectVersion(projectName, projectVersion);
		
		if (projectConfigData != null) {
			// Existing project. Load and delete
			configDataRepository.delete(projectConfigData);
			
			log.info("Existing project properties deleted for "+projectName + " "+ projectVersion);
		} 
		
		cleanUpDirectories(projectName, projectVersion);
				
		return ;
	}
	
	private void cleanUpDirectories(String projectName, String projectVersion) {
		
		try {
			// The folder name joins name and version with no separator and is relative to the
			// working directory; for example, app and 1.2 give
			// ../projects/databases/vsm/datadir/app1.2.
			FileUtils.deleteDirectory(new File("../projects/databases/vsm/datadir/"+projectName+projectVersion));
			log.info("Data directory is deleted for "+projectName + " "+ projectVersion);
		} catch (Exception e) {
			// Each deletion has its own try, so a failure on the data directory does not stop the
			// index deletion; failures are only logged at info level and never reach the caller.
			log.info("Unable to delete directory for "+projectName + " "+ projectVersion + " due to "+e.getLocalizedMessage());
		}
		try {
			FileUtils.deleteDirectory(new File("../projects/databases/vsm/indexdir/"+projectName+projectVersion));
			log.info("Index directory is deleted for "+projectName + " "+ projectVersion);
		} catch (Exception e) {
			log.info("Unable delete index directory for "+projectName + " "+ projectVersion + " due to "+e.getLocalizedMessage());
		}
		return ;
	}
	
	/**
	 * The empty default after ':' means a missing key injects "" instead of failing context
	 * startup; the other setters follow the same pattern with their own defaults.
	 */
	@Value( "${project.name:}" )
    public void setProjectName(String projectName){
		this.projectName=projectName;
    }
		
	@Value( "${project.version:}" )
    public void setProjectVersion(String projectVersion){
		this.projectVersion=projectVersion;
    }
	
	@Value( "${path.to.project:}" )
    public void setPathToProject(String pathToProject){
		this.pathToProjectSource= pathToProject;
    }
	
	@Value( "${thirdPartyPackageNameToExclude:}" )
    public void setExcludedThirdPartyPackageName(String excludedThirdPartyPackageName){
		this.excludedThirdPartyPackageName= excludedThirdPartyPackageName;
    }
	
	@Value( "${firstKeyWordIndex:1}" )
    public void setFirstKeyWordIndex(String firstKeyWordIndex){
		this.firstKeyWordIndex= firstKeyWordIndex;
    }
	
	@Value( "${secondKeyWordIndex:2}" )
    public void setSecondKeyWordIndex(String secondKeyWordIndex){
		this.secondKeyWordIndex= secondKeyWordIndex;
    }
	
	@Value( "${beforeLastKeyWordIndex:2}" )
    public void setBeforeLastKeyWordIndex(String beforeLastKeyWordIndex){
		this.beforeLastKeyWordIndex= beforeLastKeyWordIndex;
    }
	
	@Value( "${lastKeyWordIndex:1}" )
    public void setLastKeyWordIndex(String lastKeyWordIndex){
		this.lastKeyWordIndex= lastKeyWordIndex;
    }
	
	@Value( "${jira.from.status:In Progress}" )
    public void setJiraFromStatus(String jiraFromStatus){
		this.jiraFromStatus= jiraFromStatus;
    }
	
	@Value( "${jira.to.status:Review Done}" )
    public void setJiraToStatus(String jiraToStatus){
		this.jiraToStatus= jiraToStatus;
    }
	
	@Value( "${jira.rest.service.issue.uri:http://localhost:8081/rest/api/2/issue/}" )
    public void setJiraRestServiceIssueURI(String jiraRestServiceIssueURI){
		this.jiraRestServiceIssueURI= jiraRestServiceIssueURI;
    }
	
	@Value( "${jira.rest.service.proxy.uri:}" )
    public void setJiraRestServiceProxyURI(String jiraRestServiceProxyURI){
		this.jiraRestServiceProxyURI= jiraRestServiceProxyURI;
    }
	
	@Value( "${jira.user.name:GalreZa}" )
    public void setJiraUserName(String jiraUserName){
		this.jiraUserName= jiraUserName;
    }
	
	@Value( "${jira.user.password:CHANGE_ME}" )
    public void setJiraUserPassword(String jiraUserPassword){
		this.jiraUserPassword= jiraUserPassword;
    }
	
	@Value( "${maxHitsToDisplay.jira.controller:10}" )
    public void setMaxHitsToDisplayJIRA(String maxHitsToDisplayJIRA){
		this.maxHitsToDisplayJIRA= maxHitsToDisplayJIRA;
    }
	
	@Value( "${maxHitsToDisplay.ide.controller:10}" )
    public void setMaxHitsToDisplayIDE(String maxHitsToDisplayIDE){
		this.maxHitsToDisplayIDE= maxHitsToDisplayIDE;
    }
	
	@Value( "${keyPositionScores:10.0,8.0,6.0,4.0}" )
    public void setKeyPositionScores(String keyPositionScores){
		this.keyPositionScores= keyPositionScores;
    }
	
	@Value( "${stackTraceScores:9.0,7.0,5.0,3.0}" )
    public void setStackTraceScores(String stackTraceScores){
		this.stackTraceScores= stackTraceScores;
    }
	
	@Value( "${textTermScores:2.0,0.0250,0.0125}" )
    public void setTextTermScores(String textTermScores){
		this.textTermScores= textTermScores;
    }

	@Value( "${surveyURL.jira.controller:}" )
    public void setJiraSurveyURL(String jiraSurveyURL){
		this.jiraSurveyURL= jiraSurveyURL;
    }

	/**
	 * Defaults to en when project.language is absent.
	 */
	@Value( "${project.language:en}")
	public void setProjectLanguage(String projectLanguage){this.projectLanguage=projectLanguage;}

}
