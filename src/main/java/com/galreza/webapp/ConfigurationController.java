/*
 * Serves the /config HTML pages that list, create, show, edit, delete and index projects, each
 * returning a TemplateSpecification that names a template and fills its data map. Saving pushes
 * the trimmed form values into configUpdater through its setters, persists them, then refreshes
 * galreZaConfig under the key "name version". Indexing checks the input, collects the source files
 * and marks the project as in progress in the version list. It then runs repository creation on a
 * background thread that later replaces that status. View, edit and delete read a single "name
 * version [status]" request parameter, and they refuse edit or delete while the status word is
 * INDEXING.
 */
package com.galreza.webapp;

import com.galreza.ProjectConfigUpdater;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.services.RepositoryCreationService;
import com.galreza.webapp.config.TemplateSpecification;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

@Path("/config")
@Controller
public class ConfigurationController extends AbstractController {
	/**
	 * Status suffixes attached to a project's "name version" entry in the version list. The
	 * leading space keeps the status apart from the version when the entry is later split on
	 * spaces.
	 */
	private static final String ERROR_PLEASE_RETRY = " ** ERROR PLEASE RETRY **";
	private static final String INDEXING_IN_PROGRESS = " ** INDEXING IN PROGRESS **";
	private static final String INDEXING = "indexing";
	private static final String PROJECTS = "projects";
	private static final String JIRA_PASSWORD = "jiraPassword";
	private static final String JIRA_USER = "jiraUser";
	private static final String PROJECTVERSION = "projectVersion";
	private static final String PROJECTNAME = "projectName";
	private static final String PROJECTSHOW = "projectshow";

	private static final String JIRA_URL = "jiraURL";
	private static final String JIRA_PROXY_URL = "jiraProxyURL";

	private static final String PATH_TO_PROJECT_SOURCE = "pathToProjectSource";
	private static final String PROJECTFORM = "projectform";

	private static final String PROJECT_VERSION_LIST = "projectVersionList";

	private static final String PAGEMODE = "pageMode";
	private static final String EDIT = "edit";
	protected final Logger log = LoggerFactory.getLogger(getClass().getName());

	@Autowired
	private ProjectConfigUpdater configUpdater;

	@Autowired
	private RepositoryCreationService repositoryCreationService;

	@Context
	private ServletContext servletContext;

	@PostConstruct
	public void init() {
		log.info("Initializing configuration");
		if (servletContext != null && searchAndRankFilesService == null) {
			log.info("Context provided. Processing injection based on servlet context.");
			SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, servletContext);
		}
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification configure(@Context ServletContext servletContext, @Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		TemplateSpecification templateSpecification = new TemplateSpecification();
		templateSpecification.templateName = PROJECTS;
		templateSpecification.data.put(PROJECT_VERSION_LIST, getProjectVersionList());
		return templateSpecification;
	}

	/**
	 * The fields start out holding hint text. saveProject recognises the two Jira hints by their
	 * opening words and stores an empty string in their place.
	 */
	@GET
	@Path("new")
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification createNewProject(@Context ServletContext servletContext,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		TemplateSpecification templateSpecification = new TemplateSpecification();
		templateSpecification.templateName = PROJECTFORM;
		templateSpecification.data.put(PATH_TO_PROJECT_SOURCE,
				"Please enter as absolute path to the top source folder, e.g. /home/user/myproject/src/");
		templateSpecification.data.put(JIRA_URL,
				"Please enter host, port and uri of the Jira, e.g. http://localhost:8081/rest/api/2/issue/");

		templateSpecification.data.put(JIRA_PROXY_URL,
				"If there is a PROXY to your Jira, please enter its host and port only, e.g. proxyhostname:8080");
		return templateSpecification;
	}

	/**
	 * All seven form fields must be sent. Each one is trimmed before the try block, so a missing
	 * field fails outside the error handling below.
	 */
	@POST
	@Path("create")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification saveProject(@FormParam(PROJECTNAME) String projectName,
			@FormParam(PROJECTVERSION) String projectVersion,
			@FormParam(PATH_TO_PROJECT_SOURCE) String pathToProjectSource, @FormParam(JIRA_URL) String jiraURL,
			@FormParam(JIRA_PROXY_URL) String jiraProxyURL, @FormParam(JIRA_USER) String jiraUser,
			@FormParam(JIRA_PASSWORD) String jiraPassword) {
		TemplateSpecification templateSpecification = new TemplateSpecification();
		templateSpecification.templateName = PROJECTSHOW;

		// The trimmed input is echoed back so that, on failure, the form can be shown again with
		// what the user typed.
		templateSpecification.data.put(PROJECTNAME, projectName.trim());
		templateSpecification.data.put(PROJECTVERSION, projectVersion.trim());
		templateSpecification.data.put(PATH_TO_PROJECT_SOURCE, pathToProjectSource.trim());
		templateSpecification.data.put(JIRA_URL, jiraURL.trim());
		templateSpecification.data.put(JIRA_PROXY_URL, jiraProxyURL.trim());
		templateSpecification.data.put(JIRA_USER, jiraUser.trim());
		templateSpecification.data.put(JIRA_PASSWORD, jiraPassword.trim());
		try {
			// Only checks that the path exists. The exception's message reaches the page through
			// handleException as the "exception" entry.
			File srcTop = new File(pathToProjectSource.trim());
			if (!srcTop.exists()) {
				throw new IllegalAccessException("Directory path to source code files does not exist.");
			}

			// Every setter must run before performLoadAndPersist, because that call saves whatever
			// values configUpdater holds at that moment.
			configUpdater.setProjectName(projectName.trim());
			configUpdater.setProjectVersion(projectVersion.trim());
			configUpdater.setPathToProject(pathToProjectSource.trim());
			configUpdater.setJiraRestServiceIssueURI(jiraURL.trim().startsWith("Please enter host") ? "" : jiraURL.trim());
			configUpdater.setJiraRestServiceProxyURI(jiraProxyURL.trim().startsWith("If there is a") ? "" : jiraProxyURL.trim());
			configUpdater.setJiraUserName(jiraUser.trim());
			configUpdater.setJiraUserPassword(jiraPassword.trim());

			configUpdater.performLoadAndPersist();
			// The key is "name version", the same form the version list uses. For example, name
			// "shop" and version "1.2" give "shop 1.2".
			galreZaConfig.refreshProperties(new StringBuilder(projectName.trim()).append(" ").append(projectVersion.trim()).toString());

			templateSpecification.data.put(PROJECT_VERSION_LIST, getProjectVersionList());
		} catch (Exception e) {
			// Any failure sends the user back to the project form, with the error message added to
			// the data map.
			templateSpecification.templateName = PROJECTFORM;
			handleException(templateSpecification, e);
		}
		return templateSpecification;
	}

	@POST
	@Path("index")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification startIndexing(@FormParam(PROJECTNAME) String projectName,
			@FormParam(PROJECTVERSION) String projectVersion,
			@FormParam(PATH_TO_PROJECT_SOURCE) String pathToProjectSource, @FormParam(JIRA_URL) String jiraURL,
			@FormParam(JIRA_PROXY_URL) String jiraProxyURL, @FormParam(JIRA_USER) String jiraUser,
			@FormParam(JIRA_PASSWORD) String jiraPassword) {
		TemplateSpecification templateSpecification = new TemplateSpecification();
		templateSpecification.templateName = PROJECTSHOW;

		templateSpecification.data.put(PROJECTNAME, projectName.trim());
		templateSpecification.data.put(PROJECTVERSION, projectVersion.trim());
		templateSpecification.data.put(PATH_TO_PROJECT_SOURCE, pathToProjectSource.trim());
		templateSpecification.data.put(JIRA_URL, jiraURL.trim());
		templateSpecification.data.put(JIRA_PROXY_URL, jiraProxyURL.trim());
		templateSpecification.data.put(JIRA_USER, jiraUser.trim());
		templateSpecification.data.put(JIRA_PASSWORD, jiraPassword.trim());
		try {
			// The untrimmed values are passed in, but isBlank treats a value made only of
			// whitespace as blank, so trimming first would not change the outcome.
			validateProjectRunParams(projectName, projectVersion, pathToProjectSource);

			Map<GalreZaPropertyKey, String> projectRunParams = new HashMap<GalreZaPropertyKey, String>();
			projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, projectName.trim());
			projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, projectVersion.trim());
			projectRunParams.put(GalreZaPropertyKey.PATH_TO_PROJECT_SRC, pathToProjectSource.trim());

			// Searches recursively for files ending in .groovy or .java under the given source
			// folder.
			Collection<File> files = FileUtils.listFiles(
					new File(projectRunParams.get(GalreZaPropertyKey.PATH_TO_PROJECT_SRC)),
					new String[] { "groovy", "java" }, true);
			// Throwing here, before the status is set, means an empty folder never leaves the
			// project stuck at IN PROGRESS.
			if (files.isEmpty()) {
				throw new IllegalStateException("No java source code files found to process. Check specified location: "
						+ projectRunParams.get(GalreZaPropertyKey.PATH_TO_PROJECT_SRC));
			}
			log.info("Extracting words from {} source code files.", files.size());

			final String projectNameVersion = new StringBuilder(projectName.trim()).append(" ")
					.append(projectVersion.trim()).toString();
			// The status is set before the task starts, so view, edit and delete already see
			// INDEXING while the work is running.
			galreZaConfig.updateProjectVersionsForUI(projectNameVersion, INDEXING_IN_PROGRESS);

			// Stored on the service instance that the background task uses for this run.
			repositoryCreationService.setProjectRunParams(projectRunParams);
			// repository creation runs in the background; status is reported through the project version list
			CompletableFuture.supplyAsync(new Supplier<String>() {
				@Override
				public String get() {
					try {
						// Runs on the common fork-join pool. The future is not kept, so the
						// returned string and the wrapped exception are not read anywhere, and the
						// outcome shows only as the COMPLETED or ERROR status.
						repositoryCreationService.createRepositoryFromSourceFiles(files);
						galreZaConfig.updateProjectVersionsForUI(projectNameVersion, " ** INDEXING COMPLETED **");
						return "Repository is created.";
					} catch (Exception e) {
						galreZaConfig.updateProjectVersionsForUI(projectNameVersion, ERROR_PLEASE_RETRY);
						throw new IllegalStateException(
								new StringBuilder("Unable to create repository from source code files due to error ")
										.append(e).toString());
					}
				}
			});
			// Returned at once, before the repository is built, so the page shows that indexing is
			// in progress.
			templateSpecification.data.put(INDEXING, INDEXING_IN_PROGRESS);
		} catch (Exception e) {
			handleException(templateSpecification, e);
		}
		return templateSpecification;
	}

	private void validateProjectRunParams(String projectName, String projectVersion, String pathToProjectSource) {
		if (StringUtils.isBlank(projectName) || StringUtils.isBlank(projectVersion)
				|| StringUtils.isBlank(pathToProjectSource)) {
			throw new IllegalArgumentException(
					"'Project name' and 'Project version' and 'Path to source code' are required.");
		}
	}

	@GET
	@Path("view")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification viewProject(@Context ServletContext servletContext,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// Only the name, version and status come from the request. The other fields are read from
		// galreZaConfig for that project.
		Map<GalreZaPropertyKey, String> runParams = fetchProjectRunParams(request);

		TemplateSpecification templateSpecification = new TemplateSpecification();
		templateSpecification.templateName = PROJECTSHOW;

		templateSpecification.data.put(PROJECTNAME, runParams.get(GalreZaPropertyKey.PROJECT_NAME));
		templateSpecification.data.put(PROJECTVERSION, runParams.get(GalreZaPropertyKey.PROJECT_VERSION));
		templateSpecification.data.put(PATH_TO_PROJECT_SOURCE,
				getConfigParameters(runParams, GalreZaPropertyKey.PATH_TO_PROJECT_SRC));
		templateSpecification.data.put(JIRA_URL,
				getConfigParameters(runParams, GalreZaPropertyKey.JIRA_REST_SERVICE_ISSUE_URI));
		templateSpecification.data.put(JIRA_PROXY_URL,
				getConfigParameters(runParams, GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI));
		templateSpecification.data.put(JIRA_USER,
				getConfigParameters(runParams, GalreZaPropertyKey.JIRA_USER_NAME));
		templateSpecification.data.put(JIRA_PASSWORD,
				getConfigParameters(runParams, GalreZaPropertyKey.JIRA_USER_PWD));
		// Splitting "shop 1.2 ** INDEXING IN PROGRESS **" gives "INDEXING" as the status word,
		// which matches "indexing" because the comparison ignores case.
		if (runParams.containsKey(GalreZaPropertyKey.PROJECT_STATUS)
				&& runParams.get(GalreZaPropertyKey.PROJECT_STATUS).equalsIgnoreCase("indexing")) {
			templateSpecification.data.put(INDEXING, INDEXING_IN_PROGRESS);
		}
		return templateSpecification;
	}

	/**
	 * The parameter must be present and contain at least one space, and because it is split on
	 * single spaces, the name and version cannot contain spaces themselves. For example, "shop
	 * 1.2" gives two parts and no status. "shop 1.2 ** ERROR PLEASE RETRY **" gives the status
	 * "ERROR", which is not treated as indexing, so edit and delete stay available.
	 */
	private Map<GalreZaPropertyKey, String> fetchProjectRunParams(HttpServletRequest request) {
		String projectVersionReq = request.getParameter(PROJECTVERSION);
		String[] projectNameVersion = projectVersionReq.split(" ");
		String projectName = projectNameVersion[0];
		String projectVersion = projectNameVersion[1];

		Map<GalreZaPropertyKey, String> runParams = new HashMap<GalreZaPropertyKey, String>();
		runParams.put(GalreZaPropertyKey.PROJECT_NAME, projectName.trim());
		runParams.put(GalreZaPropertyKey.PROJECT_VERSION, projectVersion.trim());
		// A status entry reads "name version ** INDEXING IN PROGRESS **", its status word at index 3.
		if (projectNameVersion.length > 3) {
			runParams.put(GalreZaPropertyKey.PROJECT_STATUS, projectNameVersion[3]);
		}
		return runParams;
	}

	@GET
	@Path("edit")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification updateProject(@Context ServletContext servletContext,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// Builds the same data as the view page, then chooses the template. While indexing runs
		// the read-only page is kept; otherwise the form opens in edit mode.
		TemplateSpecification templateSpecification = viewProject(servletContext, request, response);
		if (templateSpecification.data.containsKey(INDEXING)
				&& templateSpecification.data.get(INDEXING).equals(INDEXING_IN_PROGRESS)) {
			templateSpecification.templateName = PROJECTSHOW;
		} else {
			templateSpecification.templateName = PROJECTFORM;
			templateSpecification.data.put(PAGEMODE, EDIT);
		}
		return templateSpecification;
	}

	@GET
	@Path("delete")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public TemplateSpecification deleteProject(@Context ServletContext servletContext,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// While indexing is running, the request only logs the status and nothing is deleted.
		// Either way, the project list is rendered afterwards.
		Map<GalreZaPropertyKey, String> runParams = fetchProjectRunParams(request);

		if (runParams.containsKey(GalreZaPropertyKey.PROJECT_STATUS)
				&& runParams.get(GalreZaPropertyKey.PROJECT_STATUS).equalsIgnoreCase("indexing")) {
			log.info(INDEXING_IN_PROGRESS);
		} else {
			configUpdater.performLoadAndDelete(runParams.get(GalreZaPropertyKey.PROJECT_NAME),
					runParams.get(GalreZaPropertyKey.PROJECT_VERSION));
			// String.valueOf turns a null name into the text "null" instead of failing inside the
			// StringBuilder constructor.
			galreZaConfig.refreshProperties(new StringBuilder(String.valueOf(runParams.get(GalreZaPropertyKey.PROJECT_NAME)))
					.append(" ").append(runParams.get(GalreZaPropertyKey.PROJECT_VERSION)).toString());
		}
		// Rebuilds the listing page, so the version list it shows is read after any deletion has
		// been made.
		return configure(servletContext, request, response);
	}

	@Override
	void handleException(TemplateSpecification templateSpecification, Exception e) {
		// Shows the message under the "exception" key. Exceptions that carry no message put null
		// there.
		templateSpecification.data.put("exception", e.getMessage());
	}

	/**
	 * Any lookup failure gives an empty string, and trimToEmpty turns a null value into "" as
	 * well, so the form fields never receive null.
	 */
	private String getConfigParameters(Map<GalreZaPropertyKey, String> runParams, GalreZaPropertyKey propertyKey) {
		try {
			return StringUtils.trimToEmpty(galreZaConfig.getProperty(runParams, propertyKey));

		} catch (Exception e) {
			return "";
		}
	}

}
