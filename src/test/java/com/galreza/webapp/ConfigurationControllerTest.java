/*
 * Drives ConfigurationController, as Spring wires it, through the project pages: list, new form,
 * save, indexing, view, edit and delete. It also checks the status suffixes that GalreZaConfig
 * keeps on the project list shown in the UI. Each handler returns a TemplateSpecification holding
 * a template name and a data map, so most checks read that map, not rendered HTML. Each test saves
 * under its own project name, and because indexing runs in the background, the index test polls
 * the shared list until the plain entry appears.
 */
package com.galreza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galreza.SampleProject;
import com.galreza.ScanGalreZa;
import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.domain.ProjectConfigData;
import com.galreza.repository.ProjectConfigDataRepository;
import com.galreza.webapp.config.TemplateSpecification;
import com.galreza.webapp.config.TemplateSpecificationWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The configuration pages through the controller as Spring wires it, and the status rules of the
 * project list.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ScanGalreZa.class)
public class ConfigurationControllerTest {

	/**
	 * These suffixes are appended to "name version" entries in the UI list; the status test shows
	 * that setting one removes the other.
	 */
	private static final String IN_PROGRESS = " ** INDEXING IN PROGRESS **";
	private static final String ERROR = " ** ERROR PLEASE RETRY **";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ConfigurationController controller;

	@Autowired
	private GalreZaConfig galreZaConfig;

	@Autowired
	private ProjectConfigDataRepository configDataRepository;

	/**
	 * Saves version "1.0" with a fixed issue URI, user and password. The proxy argument is the
	 * form's hint text, which is expected to be stored as an empty proxy URI.
	 */
	private TemplateSpecification save(String name, String path) {
		return controller.saveProject(name, "1.0", path, "http://localhost:8081/rest/api/2/issue/",
				"If there is a PROXY to your Jira", "user", "pwd");
	}

	/**
	 * The view, edit and delete handlers read the chosen list entry, "name version" plus any
	 * status suffix, from the projectVersion request parameter.
	 */
	private static MockHttpServletRequest request(String projectVersion) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("projectVersion", projectVersion);
		return request;
	}

	@Test
	public void listShowsTheStoredProjectsWithTheirLinks() throws Exception {
		save("listed", folder.getRoot().getAbsolutePath());

		// Null arguments are enough for the list page; only the returned template name and data
		// are read.
		TemplateSpecification page = controller.configure(null, null, null);

		assertEquals("projects", page.templateName);
		assertTrue(((List<?>) page.data.get("projectVersionList")).contains("listed 1.0"));
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// The page is rendered to check the link, in which the space in "listed 1.0" is expected
		// to appear as %20.
		new TemplateSpecificationWriter().writeTo(page, TemplateSpecification.class, null, null, MediaType.TEXT_HTML_TYPE, null, html);
		assertTrue(html.toString(StandardCharsets.UTF_8.name()).contains("/config/view?projectVersion=listed%201.0"));
	}

	@Test
	public void newShowsTheEmptyFormWithItsHints() {
		TemplateSpecification page = controller.createNewProject(null, null, null);

		assertEquals("projectform", page.templateName);
		// The new form carries hint texts in place of values, as in the tracker URL field.
		assertTrue(((String) page.data.get("jiraURL")).startsWith("Please enter host"));
	}

	@Test
	public void createStoresAProjectWithAnExistingFolderAndRefusesAMissingOne() {
		TemplateSpecification shown = save("created", folder.getRoot().getAbsolutePath());
		assertEquals("projectshow", shown.templateName);
		assertEquals("", galreZaConfig.getProperty("created", "1.0", GalreZaPropertyKey.JIRA_REST_SERVICE_PROXY_URI));
		assertEquals("user", galreZaConfig.getProperty("created", "1.0", GalreZaPropertyKey.JIRA_USER_NAME));

		// A missing folder is refused before saving: the form comes back with the error, and no
		// configuration row is written.
		TemplateSpecification refused = save("missing", new File(folder.getRoot(), "nowhere").getAbsolutePath());
		assertEquals("projectform", refused.templateName);
		assertEquals("Directory path to source code files does not exist.", refused.data.get("exception"));
		assertNull(configDataRepository.findByProjectNameAndProjectVersion("missing", "1.0"));
	}

	@Test
	public void indexShowsProgressThenThePlainEntryOnceTheRepositoryIsWritten() throws Exception {
		String source = SampleProject.write(folder.newFolder("src")).getAbsolutePath();
		save("indexed", source);

		// startIndexing returns at once with the in-progress marker while indexing goes on in the
		// background.
		TemplateSpecification page = controller.startIndexing("indexed", "1.0", source, "", "", "user", "pwd");
		assertEquals(IN_PROGRESS, page.data.get("indexing"));

		// The loop keeps this same list reference, so it relies on the indexing work updating this
		// list in place.
		List<String> list = galreZaConfig.getProjectVersionsForUI();
		// Waits up to 300 turns of 100 ms, about 30 seconds, and fails early if the error suffix
		// appears.
		for (int i = 0; i < 300 && !list.contains("indexed 1.0"); i++) {
			assertFalse(list.contains("indexed 1.0" + ERROR));
			Thread.sleep(100);
		}
		assertTrue(list.contains("indexed 1.0"));
		assertFalse(list.contains("indexed 1.0" + IN_PROGRESS));
		// Repository creation is expected to leave the stemmed comment word file in the data
		// folder and a true_true folder among the indexes.
		assertTrue(new File(SampleProject.dataDir("indexed", "1.0"), "ClassCompWordsStemsWithComments.txt").isFile());
		assertTrue(SampleProject.indexDir("indexed", "1.0", "true_true").isDirectory());

		// A blank name counts as missing, so the request is refused with the required-fields
		// message.
		TemplateSpecification refused = controller.startIndexing(" ", "1.0", source, "", "", "user", "pwd");
		assertEquals("'Project name' and 'Project version' and 'Path to source code' are required.", refused.data.get("exception"));
	}

	@Test
	public void viewAndEditShowTheStoredValuesAndEditWhileIndexingShowsTheProject() {
		String path = folder.getRoot().getAbsolutePath();
		save("viewed", path);

		TemplateSpecification view = controller.viewProject(null, request("viewed 1.0"), null);
		assertEquals("projectshow", view.templateName);
		assertEquals(path, view.data.get("pathToProjectSource"));
		assertEquals("http://localhost:8081/rest/api/2/issue/", view.data.get("jiraURL"));
		// A trailing word after the version still finds the project, so the view handler is
		// expected to use only the first two space-separated parts.
		assertEquals(path, controller.viewProject(null, request("viewed 1.0 beta"), null).data.get("pathToProjectSource"));

		TemplateSpecification edit = controller.updateProject(null, request("viewed 1.0"), null);
		assertEquals("projectform", edit.templateName);
		assertEquals("edit", edit.data.get("pageMode"));
		assertEquals("user", edit.data.get("jiraUser"));

		// The entry carries the in-progress suffix, so editing is refused and the project is shown
		// with that marker instead of the form.
		TemplateSpecification busy = controller.updateProject(null, request("viewed 1.0" + IN_PROGRESS), null);
		assertEquals("projectshow", busy.templateName);
		assertEquals(IN_PROGRESS, busy.data.get("indexing"));
	}

	@Test
	public void deleteRemovesTheRowAndTheProjectFolders() throws Exception {
		save("deleted", folder.getRoot().getAbsolutePath());
		// Both folders are created first so that the delete has something to remove.
		SampleProject.dataDir("deleted", "1.0").mkdirs();
		SampleProject.indexDir("deleted", "1.0", "true_true").mkdirs();

		TemplateSpecification list = controller.deleteProject(null, request("deleted 1.0"), null);

		assertEquals("projects", list.templateName);
		assertFalse(((List<?>) list.data.get("projectVersionList")).contains("deleted 1.0"));
		assertNull(configDataRepository.findByProjectNameAndProjectVersion("deleted", "1.0"));
		assertFalse(SampleProject.dataDir("deleted", "1.0").exists());
		// An empty kind gives the project's index folder itself, so its absence means every kind
		// under it was removed too.
		assertFalse(SampleProject.indexDir("deleted", "1.0", "").exists());
	}

	@Test
	public void statusMovesBetweenPlainInProgressAndErrorAndRefreshRestoresThePlainEntry() {
		List<String> list = galreZaConfig.getProjectVersionsForUI();
		// Each update replaces the entry's earlier suffix: in progress followed by error leaves
		// only the error form.
		galreZaConfig.updateProjectVersionsForUI("status 1.0", IN_PROGRESS);
		galreZaConfig.updateProjectVersionsForUI("status 1.0", ERROR);
		assertTrue(list.contains("status 1.0" + ERROR));
		assertFalse(list.contains("status 1.0" + IN_PROGRESS));

		galreZaConfig.updateProjectVersionsForUI("status 1.0", IN_PROGRESS);
		// The completed status leaves the entry with no suffix.
		galreZaConfig.updateProjectVersionsForUI("status 1.0", " ** INDEXING COMPLETED **");
		assertTrue(list.contains("status 1.0"));
		assertFalse(list.contains("status 1.0" + ERROR) || list.contains("status 1.0" + IN_PROGRESS));

		try {
			// Only the known statuses are accepted, and other text throws with the status in the
			// message.
			galreZaConfig.updateProjectVersionsForUI("status 1.0", "done");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid index status done", e.getMessage());
		}

		save("refreshed", folder.getRoot().getAbsolutePath());
		galreZaConfig.updateProjectVersionsForUI("refreshed 1.0", ERROR);
		// Refreshing from the stored settings rebuilds the entry without its error suffix.
		galreZaConfig.refreshProperties("refreshed 1.0");
		List<String> refreshed = galreZaConfig.getProjectVersionsForUI();
		assertTrue(refreshed.contains("refreshed 1.0"));
		assertFalse(refreshed.contains("refreshed 1.0" + ERROR));
	}

	@Test
	public void getPropertyTellsAnUnknownProjectFromAMissingProperty() {
		// The row may survive from an earlier run against the same database, so it is created only
		// when absent, and it holds only the project name property.
		ProjectConfigData row = configDataRepository.findByProjectNameAndProjectVersion("sparse", "1.0");
		if (row == null) {
			row = new ProjectConfigData();
			row.setProjectName("sparse");
			row.setProjectVersion("1.0");
			row.setPropertyValues("{\"PROJECT_NAME\" : \"sparse\"}");
			configDataRepository.save(row);
		}
		// Reloads so that the configuration knows the row just saved.
		galreZaConfig.initProperties();

		try {
			// An unknown version throws IllegalStateException, while a known project lacking the
			// property throws IllegalArgumentException, so callers can tell the two cases apart.
			galreZaConfig.getProperty("sparse", "2.0", GalreZaPropertyKey.JIRA_USER_NAME);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("No configuration data found for project: sparse, version: 2.0. Peform repository creation first.", e.getMessage());
		}
		try {
			galreZaConfig.getProperty("sparse", "1.0", GalreZaPropertyKey.JIRA_USER_NAME);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No configuration data found for project: sparse, version: 1.0, property: jira.user.name", e.getMessage());
		}
	}
}
