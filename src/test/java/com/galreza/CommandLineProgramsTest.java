/*
 * Starts each command-line program's main in this JVM with its settings given as system
 * properties, captures what it writes to standard error, and checks what it leaves behind.
 * Settings rows are checked through the autowired repository and JSON converter, and word files
 * and Lucene indexes under the project's data directories. Properties are reset after each run and
 * after each test, so one run's settings never leak into the next.
 */
package com.galreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.domain.ProjectConfigData;
import com.galreza.repository.ProjectConfigDataRepository;
import com.galreza.utils.ProjectConfigDataJsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The three command-line programs, each started through its main as a user starts it.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ScanGalreZa.class)
public class CommandLineProgramsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ProjectConfigDataRepository configDataRepository;

	@Autowired
	private ProjectConfigDataJsonConverter jsonConverter;

	/**
	 * Taken when the test instance is built, before any run sets properties; restoreProperties
	 * puts it back after each test.
	 */
	private final Properties savedProperties = (Properties) System.getProperties().clone();

	@After
	public void restoreProperties() {
		System.setProperties(savedProperties);
	}

	/**
	 * Takes name-value pairs, so properties must have an even length. Standard error and the
	 * properties are restored in finally even when main throws, and the captured error text is
	 * returned for message checks.
	 */
	private String run(Runnable main, String... properties) {
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			main.run();
		} finally {
			System.setErr(err);
			System.setProperties((Properties) savedProperties.clone());
		}
		return captured.toString();
	}

	private Map<GalreZaPropertyKey, String> storedSettings(String name, String version) {
		return jsonConverter.propertyValueMapFromString(
				configDataRepository.findByProjectNameAndProjectVersion(name, version).getPropertyValues());
	}

	@Test
	public void projectConfigUpdaterStoresThenUpdatesTheSameRow() {
		run(() -> ProjectConfigUpdater.main(new String[0]), "project.name", "cli", "project.version", "1.0",
				"jira.user.name", "first");
		run(() -> ProjectConfigUpdater.main(new String[0]), "project.name", "cli", "project.version", "1.0",
				"jira.user.name", "second");

		// Two runs with the same name and version leave one row, so the second run updated it
		// rather than inserting a new one.
		assertEquals(1, configDataRepository.fetchCurrentConfig("cli").size());
		assertEquals("second", storedSettings("cli", "1.0").get(GalreZaPropertyKey.JIRA_USER_NAME));
		// Without project.name the program reports both required properties on standard error.
		assertTrue(run(() -> ProjectConfigUpdater.main(new String[0]), "project.version", "1.0")
				.contains("Properties 'project.name' and 'project.version' are required."));
	}

	@Test
	public void updateKeepsStoredKeysThatAreNotWrittenAgain() {
		// Removes rows left by earlier runs so that the hand-written row is the only one for this
		// project.
		configDataRepository.deleteAll(configDataRepository.fetchCurrentConfig("kept"));
		ProjectConfigData row = new ProjectConfigData();
		row.setProjectName("kept");
		row.setProjectVersion("1.0");
		row.setPropertyValues("{\"PROJECT_STATUS\" : \"indexing\", \"JIRA_USER_NAME\" : \"old\"}");
		configDataRepository.save(row);

		run(() -> ProjectConfigUpdater.main(new String[0]), "project.name", "kept", "project.version", "1.0");

		Map<GalreZaPropertyKey, String> settings = storedSettings("kept", "1.0");
		assertEquals("indexing", settings.get(GalreZaPropertyKey.PROJECT_STATUS));
		// The run rewrote JIRA_USER_NAME even though no such property was set, while
		// PROJECT_STATUS, which the run does not write, kept its stored value.
		assertEquals("GalreZa", settings.get(GalreZaPropertyKey.JIRA_USER_NAME));
	}

	@Test
	public void contextualRepositoryCreatorWritesWordFilesAndTheFourIndexes() throws Exception {
		File source = SampleProject.write(folder.newFolder("src"));
		run(() -> ContextualRepositoryCreator.main(new String[0]), "project.name", "crc", "project.version", "1.0",
				"path.to.project", source.getAbsolutePath());

		// The word file keys each class by package and file name and maps each identifier word to
		// its stem.
		String words = FileUtils.readFileToString(new File(SampleProject.dataDir("crc", "1.0"), "ClassCompWordsWithStems.txt"),
				StandardCharsets.UTF_8);
		assertTrue(words.contains("\"com.shop.order.OrderService.java\""));
		assertTrue(words.contains("\"calculator\" : \"calcul\""));
		assertFalse("literals are no identifiers", words.contains("ignored"));
		String comments = FileUtils.readFileToString(
				new File(SampleProject.dataDir("crc", "1.0"), "ClassCompWordsStemsWithComments.txt"), StandardCharsets.UTF_8);
		assertTrue(comments.contains("\"shipping\" : \"ship\""));
		assertTrue("German comments get German stems", comments.contains("\"kunden\" : \"kund\""));

		// Each pass indexes its own words: identifiers without comments, comment words with them.
		assertEquals(1, hits("crc", "false_false", "service"));
		assertEquals(0, hits("crc", "false_false", "shipping"));
		assertEquals(1, hits("crc", "false_true", "servic"));
		assertEquals(1, hits("crc", "true_false", "shipping"));
		assertEquals(1, hits("crc", "true_true", "ship"));

		// FAST gives the same class keys.
		String jimWords = words;
		// A second run with fast.docker.enabled overwrites the same file, and its class keys must
		// equal those of the first run.
		run(() -> ContextualRepositoryCreator.main(new String[0]), "project.name", "crc", "project.version", "1.0",
				"path.to.project", source.getAbsolutePath(), "fast.docker.enabled", "true");
		assertEquals(keys(jimWords), keys(FileUtils.readFileToString(
				new File(SampleProject.dataDir("crc", "1.0"), "ClassCompWordsWithStems.txt"), StandardCharsets.UTF_8)));
	}

	@Test
	public void contextualRepositoryCreatorRefusesBlankPathAndFolderWithoutSources() throws IOException {
		assertTrue(run(() -> ContextualRepositoryCreator.main(new String[0]), "project.name", "crc", "project.version", "2.0")
				.contains("Property 'path.to.project' is required."));
		File empty = folder.newFolder("empty");
		// A folder with no java files is refused, with its absolute path in the message.
		assertTrue(run(() -> ContextualRepositoryCreator.main(new String[0]), "project.name", "crc", "project.version", "2.0",
				"path.to.project", empty.getAbsolutePath())
				.contains("No java source code files found to process. Check specified location: " + empty.getAbsolutePath()));
	}

	@Test
	public void repositoryVsmIndexerRebuildsTheIndexesFromTheWordFiles() throws Exception {
		// Both word files are written by hand, so the indexer runs without any source folder.
		FileUtils.writeStringToFile(new File(SampleProject.dataDir("vsm", "1.0"), "ClassCompWordsWithStems.txt"),
				"{\"a.Foo.java\" : {\"parsing\" : \"pars\"}}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(SampleProject.dataDir("vsm", "1.0"), "ClassCompWordsStemsWithComments.txt"),
				"{\"a.Foo.java\" : {\"reading\" : \"read\"}}", StandardCharsets.UTF_8);

		// This program takes the project name and version as arguments, not as properties.
		run(() -> RepositoryVsmIndexer.main(new String[] { "vsm", "1.0" }));

		// The index kinds name the comment flag first and the stem flag second: false_true holds
		// stems without comment words, so "read" from the comment file is absent there.
		assertEquals(1, hits("vsm", "false_false", "parsing"));
		assertEquals(1, hits("vsm", "false_true", "pars"));
		assertEquals(0, hits("vsm", "false_true", "read"));
		assertEquals(1, hits("vsm", "true_false", "reading"));
		assertEquals(1, hits("vsm", "true_true", "read"));
	}

	private static int hits(String name, String kind, String word) throws IOException {
		try (FSDirectory directory = FSDirectory.open(SampleProject.indexDir(name, "1.0", kind));
				IndexReader reader = IndexReader.open(directory);
				IndexSearcher searcher = new IndexSearcher(reader)) {
			// totalHits counts all matches on the hw field, not just the ten that are returned.
			return searcher.search(new TermQuery(new Term("hw", word)), 10).totalHits;
		}
	}

	private static String keys(String json) {
		// Deletes every innermost brace pair with its content, across lines, leaving the class
		// keys: {"a.Foo.java" : {"parsing" : "pars"}} becomes {"a.Foo.java" : }.
		return json.replaceAll("(?s)\\{[^{}]*\\}", "");
	}
}
