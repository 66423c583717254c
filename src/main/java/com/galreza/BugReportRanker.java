/*
 * Ranks a project's source files for one bug report from the command line, reading the report from
 * JIRA when given two arguments or building it from five. A context scanned from com.galreza
 * supplies this class as a bean with its two services injected. The search service returns the
 * ranked file names, which are printed and, for JIRA reports, posted back to the issue.
 */
package com.galreza;

import com.galreza.search.services.FileSearchAndRankService;
import com.galreza.search.services.JIRAConnectivityService;
import com.galreza.term.score.domain.BugReport;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * This class ranks the source files of a project for a bug report: a JIRA issue, read from JIRA and
 * answered with a comment listing the candidate files, or a report given on the command line as
 * the IDE plug-in gives it.
 */
@Configuration
@EnableJpaRepositories(value="com.galreza.repository")
public class BugReportRanker {

	@Autowired
	private FileSearchAndRankService searchAndRankService;

	@Autowired
	private JIRAConnectivityService jiraConnectivityService;

	public static void main(String[] args) {
		// Any count other than two or five prints the usage and exits with status 0 before any
		// context is built.
		if (args == null || (args.length != 2 && args.length != 5)) {
			System.out.println("Usage BugReportRanker <project_name> <jira_issue_key>");
			System.out.println("   or BugReportRanker <project_name> <project_version> <issue_key> <summary> <description>");
			System.exit(0);
		}

		System.out.println("GalreZa v1.0.0 - Copyright \u00a9 2018 Example Software Ltd. All Rights Reserved.");
		System.out.println("Started BugReportRanker - "+  new Date());
		System.out.println("");

		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();

		try {

			// Scanning must come before refresh, because the refresh creates the beans, this class
			// among them.
			ctx.scan("com.galreza");
			ctx.refresh();

			// main is static, so the injected services are reached through the bean the context
			// built.
			BugReportRanker ranker = ctx.getBean(BugReportRanker.class);

			BugReport bugReport;
			if (args.length == 2) {
				// The version is taken from the project's current settings row.
				bugReport = new BugReport();
				bugReport.setProjectKey(args[0]);
				bugReport.setIssueKey(args[1]);
				bugReport.setBugType(BugReport.JIRA_BUG_TYPE);
				ranker.jiraConnectivityService.obtainIssueDetails(bugReport);
			} else {
				bugReport = new BugReport(null, args[0], null, args[2], args[1]);
				bugReport.setSummary(args[3]);
				bugReport.setDescription(args[4]);
				bugReport.setBugType(BugReport.IDE_BUG_TYPE);
			}

			List<String> rankedFiles = ranker.searchAndRankService.performSearch(bugReport);
			// A null result stops here with a message, and the finally block still closes the
			// context.
			if (rankedFiles == null) {
				System.out.println("Summary and description of " + bugReport.getIssueKey() + " are unchanged, nothing is ranked.");
				return;
			}
			rankedFiles.forEach(System.out::println);

			// IDE reports are only printed; JIRA reports also get the names as one comment, joined
			// by newlines.
			if (BugReport.JIRA_BUG_TYPE.equals(bugReport.getBugType())) {
				ranker.jiraConnectivityService.notifyJiraWithCandidateClasses(bugReport.getIssueKey(),
						String.join("\n", rankedFiles), bugReport.getProjectRunParams());
			}

		} catch (Exception e ) {
			e.printStackTrace();
			return;
		} finally {
			ctx.close();
			System.out.println("");
			System.out.println("Finished BugReportRanker - "+  new Date());
		}
	}
}
