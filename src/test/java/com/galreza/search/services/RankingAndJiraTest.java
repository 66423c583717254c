/*
 * Builds a repository from the SampleProject tree before each test, then checks three paths. The
 * first ranks a bug report through ContextualModelSearcher, and the second is the licence check in
 * front of FileSearchAndRankService. The third reads issues and posts comments through
 * JIRAConnectivityService against a local JiraStandIn server. Settings flow one way:
 * ProjectConfigUpdater persists them, GalreZaConfig.initProperties reloads them, and only then do
 * the services see the new values, which is why every settings change is followed by both calls.
 */
package com.galreza.search.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galreza.ProjectConfigUpdater;
import com.galreza.SampleProject;
import com.galreza.ScanGalreZa;
import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.services.RepositoryCreationService;
import com.galreza.search.services.impl.ContextualModelSearcher;
import com.galreza.term.score.domain.BugReport;
import com.galreza.utils.LicenseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jira.JiraStandIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Ranking a bug report over a repository built from a small source tree, the licence check in
 * front of it, and the JIRA calls against the JIRA stand-in.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ScanGalreZa.class)
public class RankingAndJiraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ProjectConfigUpdater configUpdater;

	@Autowired
	private RepositoryCreationService repositoryCreationService;

	@Autowired
	private GalreZaConfig galreZaConfig;

	@Autowired
	private ContextualModelSearcher contextualModelSearcher;

	@Autowired
	private FileSearchAndRankService searchAndRankService;

	@Autowired
	private JIRAConnectivityService jiraConnectivityService;

	/**
	 * Holds the run parameters returned by the persisting call; the repository service needs them
	 * before it reads any source file.
	 */
	private Map<GalreZaPropertyKey, String> projectRunParams;

	/**
	 * Runs before every test, so each test ranks against a repository freshly built from its own
	 * copy of the sample tree.
	 */
	@Before
	public void buildRepository() throws Exception {
		File source = SampleProject.write(folder.newFolder("src"));
		configUpdater.setProjectName("rank");
		configUpdater.setProjectVersion("1.0");
		configUpdater.setPathToProject(source.getAbsolutePath());
		configUpdater.setJiraUserName("GalreZa");
		configUpdater.setJiraUserPassword("secret");
		// Must come after all setters, because it stores the values set so far and returns them as
		// run parameters.
		projectRunParams = configUpdater.performLoadAndPersist();
		// Reloads the stored settings so that later lookups by project name and version find the
		// values just persisted.
		galreZaConfig.initProperties();
		repositoryCreationService.setProjectRunParams(projectRunParams);
		// Only .java files are listed, recursively, so the three sample classes make up the
		// repository.
		repositoryCreationService.createRepositoryFromSourceFiles(FileUtils.listFiles(source, new String[] { "java" }, true));
	}

	private static BugReport report(String summary, String description) {
		// Project "rank" and version "1.0" match the repository built above, and the issue key
		// "BUG-1" starts each ranked line.
		BugReport bugReport = new BugReport(null, "rank", null, "BUG-1", "1.0");
		bugReport.setBugType(BugReport.IDE_BUG_TYPE);
		bugReport.setSummary(summary);
		bugReport.setDescription(description);
		return bugReport;
	}

	@Test
	public void theClassAtAKeyPositionOfTheSummaryRanksFirst() {
		// Ranked entries read "issue key;class file;rank;". "PriceCalculator" is the first summary
		// word, a key position, so that class is expected at rank 0, and all three sample classes
		// appear in the list.
		List<String> ranked = contextualModelSearcher.performSearchForClasses(report("PriceCalculator gives a wrong discount", ""));

		assertEquals("BUG-1;com.shop.order.PriceCalculator.java;0;", ranked.get(0));
		assertEquals(3, ranked.size());
	}

	@Test
	public void theClassOfTheFirstStackTraceFrameRanksFirst() {
		// The first frame names ZahlungsDienst and the second OrderService, and the ranks are
		// expected to follow frame order: 0, then 1.
		List<String> ranked = contextualModelSearcher.performSearchForClasses(report("Wrong amount shown",
				"java.lang.IllegalStateException: bad card\n    at com.shop.payment.ZahlungsDienst.pruefeKreditKarte(ZahlungsDienst.java:9)\n"
						+ "    at com.shop.order.OrderService.computeOrderTotal(OrderService.java:12)"));

		assertEquals("BUG-1;com.shop.payment.ZahlungsDienst.java;0;", ranked.get(0));
		assertEquals("BUG-1;com.shop.order.OrderService.java;1;", ranked.get(1));
	}

	@Test
	public void performSearchRefusesWithoutALicence() {
		try {
			// performSearch is expected to throw LicenseException before any ranking; fail()
			// catches the case where it returns instead.
			searchAndRankService.performSearch(report("PriceCalculator gives a wrong discount", ""));
			fail();
		} catch (LicenseException e) {
			assertEquals("License file is not found. Please contact info@vendor.example to obtain one.", e.getMessage());
		}
	}

	@Test
	public void jiraIssuesAreReadAndAnsweredThroughTheStandIn() throws Exception {
		File issues = folder.newFolder("jira");
		FileUtils.writeStringToFile(new File(issues, "SHOP-1.json"),
				"{\"summary\": \"OrderService total is wrong\", \"description\": \"the discount is lost\"}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(issues, "SHOP-2.json"), "{\"summary\": \"No description\"}", StandardCharsets.UTF_8);
		// Port 0 is passed, and the port actually used is read back through getPort to build the
		// issue URI. The folder holds one JSON file per issue key, and the user name and password
		// match those stored for the project.
		JiraStandIn jira = new JiraStandIn(0, issues, "GalreZa", "secret");
		jira.start();
		try {
			String issueUri = "http://localhost:" + jira.getPort() + "/rest/api/2/issue/";
			// obtainIssueDetails reads the issue URI from the configuration, so the new URI must
			// be persisted and reloaded first.
			configUpdater.setJiraRestServiceIssueURI(issueUri);
			configUpdater.performLoadAndPersist();
			galreZaConfig.initProperties();

			BugReport bugReport = new BugReport();
			bugReport.setProjectKey("rank");
			bugReport.setIssueKey("SHOP-1");
			jiraConnectivityService.obtainIssueDetails(bugReport);
			// The report was built without a version, and obtainIssueDetails is expected to fill
			// in the version stored for project "rank".
			assertEquals("1.0", bugReport.getVersion());
			assertEquals("OrderService total is wrong", bugReport.getSummary());
			assertEquals("the discount is lost", bugReport.getDescription());

			bugReport.setIssueKey("SHOP-2");
			jiraConnectivityService.obtainIssueDetails(bugReport);
			// SHOP-2's JSON has no description field, and the expected result is an empty string
			// rather than null.
			assertEquals("", bugReport.getDescription());

			// No SHOP-3.json exists, so the server answers 404, and the client error comes through
			// as HttpClientErrorException.
			bugReport.setIssueKey("SHOP-3");
			try {
				jiraConnectivityService.obtainIssueDetails(bugReport);
				fail();
			} catch (HttpClientErrorException e) {
				assertEquals(404, e.getRawStatusCode());
			}

			// The posted comment is then read back with a plain RestTemplate using the same basic
			// credentials, which shows it was stored under SHOP-1.
			jiraConnectivityService.notifyJiraWithCandidateClasses("SHOP-1", "(01) com.shop.order.OrderService.java", bugReport.getProjectRunParams());
			HttpHeaders headers = new HttpHeaders();
			headers.setBasicAuth("GalreZa", "secret");
			String comments = new RestTemplate().exchange(issueUri + "SHOP-1/comment", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
			assertEquals("(01) com.shop.order.OrderService.java",
					new JSONObject(comments).getJSONArray("comments").getJSONObject(0).getString("body"));
		} finally {
			jira.stop();
			// The updater is shared by every test in the Spring context, so the default issue URI
			// is restored and later persists do not point at the stopped server.
			configUpdater.setJiraRestServiceIssueURI("http://localhost:8081/rest/api/2/issue/");
		}
	}
}
