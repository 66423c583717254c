/*
 * Checks the parts of ranking one at a time, against settings stored under project "rules" and a
 * version unique to each run. The parts are choosing summary words at key positions, taking class
 * names from stack traces, the lexical scorer's weights and ranks, and the best-of merge of eight
 * rank maps. It also checks how ChangeRequestLoader stores change requests and their suggested
 * files. Most tests build their inputs in memory; the loader tests write to the repositories and
 * key their rows by the unique version, so reruns against the same database never meet old rows.
 */
package com.galreza.search.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galreza.ProjectConfigUpdater;
import com.galreza.ScanGalreZa;
import com.galreza.configuration.GalreZaConfig;
import com.galreza.domain.ChangeRequestData;
import com.galreza.domain.FileData;
import com.galreza.repository.ChangeRequestDataRepository;
import com.galreza.repository.FileDataRepository;
import com.galreza.term.score.ClassScoreAndRankService;
import com.galreza.term.score.domain.BugReport;
import com.galreza.term.score.domain.ClassRankAndWeight;
import com.galreza.term.score.domain.RankedFilesWrapper;
import com.galreza.term.score.lexical.ClassScoreAndRankServiceRunParams;
import com.galreza.term.score.lexical.FileNamesExtractor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The rules the ranking rests on: key positions, stack trace classes, term scores, best-of merging
 * and the stored change requests.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ScanGalreZa.class)
public class RankingRulesTest {

	/**
	 * The nanosecond clock gives each test run its own version, so rows and settings stored by an
	 * earlier run do not match.
	 */
	private static final String VERSION = String.valueOf(System.nanoTime());

	@Autowired
	private ProjectConfigUpdater configUpdater;

	@Autowired
	private GalreZaConfig galreZaConfig;

	@Autowired
	private FileNamesExtractor fileNamesExtractor;

	@Autowired
	@Qualifier("LexicalClassRankScorer")
	private ClassScoreAndRankService lexicalClassRankScorer;

	@Autowired
	private ChangeRequestLoader changeRequestLoader;

	@Autowired
	private ChangeRequestDataRepository crRepository;

	@Autowired
	private FileDataRepository fdRepository;

	@Before
	public void storeSettings() {
		configUpdater.setProjectName("rules");
		configUpdater.setProjectVersion(VERSION);
		// "apache" is persisted as an excluded package and then cleared in the shared updater, so
		// only these stored settings carry it. The stack trace test relies on it to drop the
		// org.apache frame.
		configUpdater.setExcludedThirdPartyPackageName("apache");
		configUpdater.performLoadAndPersist();
		configUpdater.setExcludedThirdPartyPackageName("");
		galreZaConfig.initProperties();
	}

	private static BugReport report(String issueKey, String summary, String description) {
		BugReport bugReport = new BugReport(null, "rules", null, issueKey, VERSION);
		bugReport.setBugType(BugReport.JIRA_BUG_TYPE);
		bugReport.setSummary(summary);
		bugReport.setDescription(description);
		return bugReport;
	}

	@Test
	public void keyPositionsAreTheFirstSecondPenultimateAndLastSummaryWords() {
		// The run parameters are taken from a report, so the extractor reads the settings stored
		// for "rules" and this version.
		fileNamesExtractor.setProjectRunParams(report("K", "", "").getProjectRunParams());

		// Key positions are the first, second, penultimate and last words, lower-cased:
		// "OrderService fails in com PriceCalculator" gives orderservice, fails, com,
		// pricecalculator.
		assertArrayEquals(new String[] { "orderservice", "fails", "com", "pricecalculator" },
				fileNamesExtractor.fetchWordsInKeyPositions("OrderService fails in com PriceCalculator"));
		// A single dotted word keeps only its last segment, and missing positions become empty
		// strings, so the array still has four entries.
		assertArrayEquals(new String[] { "parser", "", "", "" }, fileNamesExtractor.fetchWordsInKeyPositions("a.b.Parser"));
	}

	@Test
	public void stackTraceClassesComeInOrderOnceEachWithoutJavaAndExcludedFrames() {
		fileNamesExtractor.setProjectRunParams(report("K", "", "").getProjectRunParams());
		// Traced, the frames give this result. The java.util frame is dropped as a Java frame, and
		// the org.apache frame is dropped as excluded. PriceCalculator is kept, OrderService$Inner
		// is kept without its nested suffix even with no line number, and Basket and LoanDesk are
		// kept. The second PriceCalculator frame is dropped as a repeat.
		List<String> classes = fileNamesExtractor.fetchClassesFromStackTrace("java.lang.NullPointerException\n"
				+ "    at java.util.ArrayList.get(ArrayList.java:427)\n"
				+ "    at org.apache.catalina.core.StandardWrapperValve.invoke(StandardWrapperValve.java:3)\n"
				+ "    at com.shop.order.PriceCalculator.applyDiscount(PriceCalculator.java:7)\n"
				+ "    at com.shop.order.OrderService$Inner.computeOrderTotal(Unknown Source)\n"
				+ "    at net.shop.Basket.add(Basket.java:5)\n"
				+ "    at com.library.LoanDesk.lend(LoanDesk.java:2)\n"
				+ "    at com.shop.order.PriceCalculator.round(PriceCalculator.java:9)");

		assertEquals(Arrays.asList("pricecalculator", "orderservice", "basket", "loandesk"), classes);
	}

	@Test
	public void lexicalScoresKeyPositionsThenStackTraceThenTerms() {
		// Keys are package plus file name, and each class holds one word mapped to its stem.
		Map<String, Map<String, String>> classWords = new HashMap<>();
		classWords.put("a.Parser.java", Collections.singletonMap("parser", "parser"));
		classWords.put("a.ConfigReader.java", Collections.singletonMap("reader", "reader"));
		classWords.put("a.Other.java", Collections.singletonMap("other", "other"));

		// The summary names no class, so only the query stem can score. "read" is a part of
		// ConfigReader's word "reader", and the expected weight is 0.0375; Other shares no term
		// and stays at 0.
		Map<String, ClassRankAndWeight> byTerms = score(classWords, report("T", "wrong value shown", ""), "read");
		assertEquals(0.0375f, byTerms.get("a.ConfigReader.java").getWeight(), 0.00001f);
		assertEquals(0, byTerms.get("a.ConfigReader.java").getRank().intValue());
		assertEquals(0f, byTerms.get("a.Other.java").getWeight(), 0f);

		// Here the query word equals Parser's stored word, and the expected weight rises to 2.0.
		Map<String, ClassRankAndWeight> byDirectMatch = score(classWords, report("T", "wrong value shown", ""), "parser");
		assertEquals(2.0f, byDirectMatch.get("a.Parser.java").getWeight(), 0.00001f);

		// "Other" is the first summary word, a key position, and its expected weight of 10.0 is
		// far above any term score.
		Map<String, ClassRankAndWeight> byKeyPosition = score(classWords, report("T", "Other breaks the parser", ""), "read");
		assertEquals(10.0f, byKeyPosition.get("a.Other.java").getWeight(), 0f);
		assertEquals(0, byKeyPosition.get("a.Other.java").getRank().intValue());

		// With a stack trace in the description, its class ConfigReader gets 9.0, and Other's key
		// position score falls to 0, so the trace takes precedence.
		Map<String, ClassRankAndWeight> byStackTrace = score(classWords, report("T", "Other breaks the parser",
				"    at com.shop.ConfigReader.read(ConfigReader.java:3)"), "read");
		assertEquals(9.0f, byStackTrace.get("a.ConfigReader.java").getWeight(), 0f);
		assertEquals("the stack trace replaces the key position score", 0f, byStackTrace.get("a.Other.java").getWeight(), 0f);
	}

	/**
	 * Sets the single query stem on the report, scores with both run flags false, and returns the
	 * class map for issue key "T", the only key these reports use.
	 */
	private Map<String, ClassRankAndWeight> score(Map<String, Map<String, String>> classWords, BugReport bugReport, String queryWord) {
		bugReport.setSearchWordsStems(Collections.singletonMap(queryWord, queryWord));
		ClassScoreAndRankServiceRunParams runParams = new ClassScoreAndRankServiceRunParams(bugReport, false, false);
		runParams.setClassCompWords(classWords);
		return lexicalClassRankScorer.performSearch(runParams).get("T");
	}

	@Test
	public void bestOfMergeRenumbersTiedRanksAndCutsOffAboveNine() {
		RankedFilesWrapper rankedFiles = new RankedFilesWrapper();
		// Ranks in the first map: A, B and E at 3, D at 4, C at 12.
		rankedFiles.setCrClassRankCC(ranks("A", 3, "B", 3, "C", 12, "D", 4, "E", 3));
		// Each class takes its best rank across the maps: B 0, A 3, E 3, D 4, C 11. The tie at 3
		// is spread to 3 and 4, which pushes D to 5, and C's 11 lies above nine, so C is dropped.
		rankedFiles.setCrClassRankCCvsm(ranks("B", 0, "C", 11, "E", 5));
		// The other six maps are set but empty, so the merge finds an entry for issue "M" in every
		// map.
		rankedFiles.setCrClassRankCCwrdStms(ranks());
		rankedFiles.setCrClassRankCCcomments(ranks());
		rankedFiles.setCrClassRankCCcommentsWrdStms(ranks());
		rankedFiles.setCrClassRankCCvsmWrdStms(ranks());
		rankedFiles.setCrClassRankCCvsmComments(ranks());
		rankedFiles.setCrClassRankCCvsmCommentsWrdStms(ranks());

		// The searcher is created with new rather than injected, so this test runs the merge on
		// its arguments without the rest of the context.
		List<String> merged = new ContextualModelSearcher().mergeRankedFilesAsBestOf(report("M", "", ""), rankedFiles);

		assertEquals(Arrays.asList("M;B;0;", "M;E;3;", "M;A;4;", "M;D;5;"), merged);
	}

	/**
	 * Reads class names and ranks as alternating pairs, each with weight 1, under the single issue
	 * key "M"; a trailing name with no rank throws an index error.
	 */
	private static Map<String, Map<String, ClassRankAndWeight>> ranks(Object... classAndRank) {
		Map<String, ClassRankAndWeight> classRanks = new HashMap<>();
		for (int i = 0; i < classAndRank.length; i += 2) {
			classRanks.put((String) classAndRank[i], new ClassRankAndWeight(1f, (Integer) classAndRank[i + 1]));
		}
		return Collections.singletonMap("M", classRanks);
	}

	@Test
	public void aJiraChangeRequestIsUpdatedOnlyWhenSummaryOrDescriptionChange() {
		// The key carries this run's version, so the first load meets no row stored by earlier
		// runs.
		String issueKey = "CR-" + VERSION;

		// A first load counts as changed, while loading the same summary and description again
		// does not, and neither load adds a second row.
		assertTrue(changeRequestLoader.performLoad(report(issueKey, "summary", "description")).isSummaryAndDescriptionChanged());
		ChangeRequestData unchanged = changeRequestLoader.performLoad(report(issueKey, "summary", "description"));
		assertFalse(unchanged.isSummaryAndDescriptionChanged());
		assertEquals(1, crRepository.findByIssueKey(issueKey).size());

		// A new description is flagged as a change but updates the stored row instead of adding
		// one, and repeating it then counts as unchanged.
		assertTrue(changeRequestLoader.performLoad(report(issueKey, "summary", "new description")).isSummaryAndDescriptionChanged());
		assertEquals("the changed request is merged into the stored row", 1, crRepository.findByIssueKey(issueKey).size());
		assertFalse(changeRequestLoader.performLoad(report(issueKey, "summary", "new description")).isSummaryAndDescriptionChanged());
	}

	@Test
	public void suggestedFilesAreStoredAgainstExistingFileRows() {
		// The id is cleared before saving so the repository assigns one; only the name and project
		// fields identify the row later.
		FileData existing = file(0, "a/Foo.java");
		existing.setId(null);
		fdRepository.save(existing);
		String issueKey = "FILES-" + VERSION;
		ChangeRequestData changeRequest = changeRequestLoader.performLoad(report(issueKey, "summary", "description"));

		// In the helper the id carries the rank, so this Foo.java has the stored row's business
		// key with a different id. Both files are expected to be linked to the request and to be
		// found by business key.
		changeRequest.setFiles(new HashSet<>(Arrays.asList(file(1, "a/Foo.java"), file(2, "a/Bar.java"))));
		changeRequestLoader.updateSuggestedFiles(changeRequest);

		assertEquals(2, crRepository.findByIssueKey(issueKey).get(0).getFiles().size());
		assertNotNull(fdRepository.findByBusinessKey("rules", VERSION, "a/Foo.java"));
		assertNotNull(fdRepository.findByBusinessKey("rules", VERSION, "a/Bar.java"));
	}

	/**
	 * Builds an unsaved file row for project "rules" and this run's version, using the given rank
	 * as its id.
	 */
	private static FileData file(int rank, String fileName) {
		FileData fileData = new FileData();
		fileData.setId(rank);
		fileData.setFileName(fileName);
		fileData.setProjectName("rules");
		fileData.setProjectVersion(VERSION);
		return fileData;
	}
}
