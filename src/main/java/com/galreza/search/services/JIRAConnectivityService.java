/*
 * Reads a JIRA issue's summary and description into a BugReport, and posts ranked candidate
 * classes back to an issue as a comment, both through Spring's RestTemplate. Each call reads its
 * settings from GalreZaConfig using the run parameters map: the issue URI prefix, an optional
 * proxy, and the user name and password that createHeaders joins into a Basic Authorization
 * header. obtainIssueDetails first sets the report's version from the project's current stored
 * configuration, so a project with no stored configuration fails before any request is sent.
 * Failures are logged with project and version through handleException and then rethrown.
 */
package com.galreza.search.services;

import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.ProjectConfigDataRepository;
import com.galreza.term.score.domain.BugReport;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Strings;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Connects to the JIRA server through its REST service, optionally via a proxy,
 * to read issue details and to post the candidate classes as issue comments.
 */
@Service
public class JIRAConnectivityService {
	
	/**
	 * JSON keys looked up in the issue response; SUMMARY and DESCRIPTION are read inside the
	 * object stored under FIELDS.
	 */
	private static final String DESCRIPTION = "description";

	private static final String SUMMARY = "summary";

	private static final String FIELDS = "fields";

	/**
	 * Label placed between project key and version in handleException's log text.
	 */
	private static final String VERSION = " version: ";

	protected final Logger log = LoggerFactory.getLogger(getClass().getName());
	
	@Autowired
	private GalreZaConfig galreZaConfig;
	
	@Autowired
    private ProjectConfigDataRepository configDataRepository;
	
	/**
	 * Get Issue Details for bugReport.
	 * 
	 * @param bugReport
	 * @return the bug report with summary and description filled in
	 * @throws Exception 
	 */
	public BugReport obtainIssueDetails(BugReport bugReport) throws Exception {
		try {
		    // Runs before the request so that the version is already on the report, and so appears
		    // in the error log if the request fails; it throws IllegalStateException when the
		    // project has no stored configuration.
		    obtainProjectVersion(bugReport);
		    
		    // issue id in JIRA - for eg PROJ-5062
            String uri = new StringBuilder(getJiraParameters(bugReport.getProjectRunParams(), GalreZaPropertyKey.JIRA_REST_SERVICE_ISSUE_URI)).append(bugReport.getIssueKey()).toString();
            // A missing proxy key comes back as an empty string from getJiraParameters, which
            // selects the plain RestTemplate below.
            String proxyUrl = getJiraParameters(bugReport.getProjectRunParams(), GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI);
            log.info("JIRA issue info uri: {}", uri);
            HttpHeaders headers = createHeaders(bugReport.getProjectRunParams());
            RestTemplate restTemplate;
            
            // A non-empty proxy value must have the form host:port, because
            // createRestTemplateWithProxy splits it on the colon.
            if(Strings.isNullOrEmpty(proxyUrl)){
                  restTemplate = new RestTemplate();
            }
            else {
              restTemplate = createRestTemplateWithProxy(proxyUrl);
            }
            // The GET carries only the Authorization header, and the body is kept as a raw string
            // for parsing with org.json.
            ResponseEntity<String> response = restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<String>(headers), String.class);
            
            JSONObject obj = new JSONObject(response.getBody());
            // getJSONObject and getString throw JSONException when a key is absent, so a response
            // without fields or summary reaches the catch and is rethrown.
            JSONObject fieldsJsonObject = obj.getJSONObject(FIELDS);
            bugReport.setSummary(fieldsJsonObject.getString(SUMMARY));

            // Unlike the summary, the description is allowed to be missing.
            fetchBugDescription(bugReport, fieldsJsonObject);
            return bugReport;
        } catch (Exception e) {
            handleException("Unable to parse bug report from request due to error: ", bugReport.getProjectKey(), bugReport.getVersion(), e);
            throw e;
        }
	}

	private void fetchBugDescription(BugReport bugReport, JSONObject fieldsJsonObject) {
		 try {
	    	 bugReport.setDescription(fieldsJsonObject.getString(DESCRIPTION));
		 } catch (JSONException e) {
			 // A missing description becomes an empty string instead of failing the whole fetch.
			 bugReport.setDescription("");
		 } 
	}

    private String getJiraParameters(Map<GalreZaPropertyKey, String> runParams, GalreZaPropertyKey propertyKey) {
        try {
            // trimToEmpty turns null into "" and strips surrounding whitespace, so " proxy:3128 "
            // becomes "proxy:3128".
            return StringUtils.trimToEmpty(galreZaConfig.getProperty(runParams, propertyKey));
        } catch (IllegalArgumentException e) {
            // the proxy is optional
            if (GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI.equals(propertyKey)) {
                // Only the proxy key gets this fallback; a missing issue URI or credential key
                // still propagates IllegalArgumentException.
                return "";
            }
            throw e;
        }
    }

	/**
	 * After performing the files ranking, notify JIRA of the candidate classes.
	 * @param issueId for eg. 5762
	 * @param candidateClasses for eg. Class2; class3;
	 * @param runParams
	 * @throws Exception
	 */
	public void notifyJiraWithCandidateClasses(String issueId, String candidateClasses, Map<GalreZaPropertyKey, String> runParams) throws Exception {
	    try{
	        // The comment endpoint is the issue URI prefix, the issue id and "/comment"; with id
	        // 5762 the path ends in "5762/comment".
	        String uriUpdate = new StringBuilder(getJiraParameters(runParams, GalreZaPropertyKey.JIRA_REST_SERVICE_ISSUE_URI))
	                .append(issueId).append("/comment").toString();
	        String proxyUrl = getJiraParameters(runParams, GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI);
            log.info("JIRA issue info uriUpdate: {}", uriUpdate);
            JSONObject updateMessage = new JSONObject();
            // The candidate text becomes the comment body, and JSONObject escapes any quotes and
            // newlines in it.
            updateMessage.put("body", candidateClasses);
            HttpHeaders headers = createHeaders(runParams);
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
            
            RestTemplate restTemplate;
            
            if(Strings.isNullOrEmpty(proxyUrl)){
                 restTemplate = new RestTemplate();
            } else {
                // proxyUrl in the form of <hostUrl:port>
                restTemplate = createRestTemplateWithProxy(proxyUrl);
            }
            MappingJackson2HttpMessageConverter jsonHttpMessageConverter = new MappingJackson2HttpMessageConverter();
            // With FAIL_ON_EMPTY_BEANS off, Jackson writes an object with no properties as {}
            // instead of throwing; the converter is appended after the template's default
            // converters.
            jsonHttpMessageConverter.getObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            restTemplate.getMessageConverters().add(jsonHttpMessageConverter);
            ResponseEntity<String> responseUpdate = restTemplate.exchange(uriUpdate, HttpMethod.POST, new HttpEntity<String>(updateMessage.toString(), headers), String.class);
            // RestTemplate's default error handler throws on 4xx and 5xx responses, so only a
            // successful status is logged here.
            HttpStatus resultUpdate = responseUpdate.getStatusCode();
            if(log.isInfoEnabled()){
                 log.info("Updated issueId: {} - Response from JIRA: {} : {}", issueId, resultUpdate, resultUpdate.getReasonPhrase());
            }
            
	    } catch (Exception e) {
	        handleException("Unable to notify Jira with candidate classes due to error: ", runParams.get(GalreZaPropertyKey.PROJECT_NAME), runParams.get(GalreZaPropertyKey.PROJECT_VERSION), e);
            throw e;
	    }

	}
    private RestTemplate createRestTemplateWithProxy(String proxyUrl) {
        log.info("JIRA proxy url: {}", proxyUrl);
        // "proxy:3128" yields host "proxy" and port 3128; a value with no colon leaves no
        // hostPort[1], and a non-numeric port makes parseInt throw NumberFormatException.
        String[] hostPort = proxyUrl.split(":");
        SimpleClientHttpRequestFactory clientHttpReq = new SimpleClientHttpRequestFactory(); 
        // The proxy is set on the request factory, so every request made by the returned template
        // goes through it.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));  
        clientHttpReq.setProxy(proxy);  
        return new RestTemplate(clientHttpReq);
    }
	
	
	/**
	 * Create Http headers with basic authentication.
	 * @param runParams 
	 * 
	 * @return the headers holding the Authorization entry
	 * @throws Exception 
	 */
	private HttpHeaders createHeaders(Map<GalreZaPropertyKey, String> runParams) throws Exception{
	    try {
	        String auth = new StringBuilder(getJiraParameters(runParams, GalreZaPropertyKey.JIRA_USER_NAME))
	            .append(":").append(getJiraParameters(runParams, GalreZaPropertyKey.JIRA_USER_PWD)).toString();
	        // The "user:password" pair is encoded as US-ASCII bytes and then Base64, so "a:b"
	        // becomes "YTpi" and the header reads "Basic YTpi".
	        byte[] encodedAuth = Base64.getEncoder().encode( 
	        		auth.getBytes(StandardCharsets.US_ASCII) );
	        String authHeader = new StringBuilder("Basic ").append(new String( encodedAuth )).toString();
	        HttpHeaders httpHeaders = new HttpHeaders();
	        httpHeaders.set( "Authorization", authHeader );
	        return httpHeaders;
	    } catch (Exception e) {
            handleException("Unable create http headers due to error: ", runParams.get(GalreZaPropertyKey.PROJECT_NAME), runParams.get(GalreZaPropertyKey.PROJECT_VERSION), e);
            throw e;
        }
	}
	
	
	/**
	 * Build and log exception.
	 * 
	 * @param message
	 * @param projectKey
	 * @param projectVersion
	 * @param e
	 */
	private void handleException(String message, String projectKey, String projectVersion, Exception e) {
		StringBuilder sb = new StringBuilder();
		// Produces text such as "<message><exception message>", a newline, then "  for project: P
		// version: 1.0"; the exception itself is also passed so its stack trace is logged.
		sb.append(message).append(e.getMessage()).append("\n  for project: ").append(projectKey).append(VERSION).append(projectVersion);
		log.error(sb.toString(), e);
	}
	
	/**
     * For the given project key fetch the version from the current project
     * configuration, as the JIRA issue does not provide it.
     * 
     * @param bugReport
     */
    private void obtainProjectVersion(BugReport bugReport) {
        try{
            // Uses the first entry of the current configuration list; any failure here, including
            // get(0) on an empty list, is replaced by an IllegalStateException asking for
            // repository creation first.
            String projectVersion = configDataRepository.fetchCurrentConfig(bugReport.getProjectKey()).get(0).getProjectVersion();
            bugReport.setVersion(projectVersion);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to obtain the current version for project: " + bugReport.getProjectKey() + ". Peform repository creation first.");
		}
    }
}
