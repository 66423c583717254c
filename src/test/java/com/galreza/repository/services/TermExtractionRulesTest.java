/*
 * Checks three services that repository creation relies on, all wired from the com.galreza scan.
 * Comment extraction keys each file by package plus file name. Stemming picks its rules by the
 * language of the words. The converter writes class word maps to text files and reads them back.
 * Each test works on its own files in a temporary folder, except the word file test, which writes
 * under the project data folder relative to the working directory.
 */
package com.galreza.repository.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galreza.ScanGalreZa;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.utils.ClassWordsDatabaseConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The rules the repository creation rests on: comment keys, stemming by language and the word files.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ScanGalreZa.class)
public class TermExtractionRulesTest {

	/**
	 * The JUnit rule gives each test method a fresh folder and deletes it afterwards, so one
	 * test's files never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private SourceCodeTermExtractionService extractionService;

	@Autowired
	private WordStemService stemService;

	@Autowired
	private ClassWordsDatabaseConverter wordsConverter;

	@Test
	public void commentPassKeysEachFileByPackageAndFileNameAndSkipsFilesWithoutComments() throws Exception {
		// The key ends in the file name, not the class name, so Foo.java in package a.b becomes
		// "a.b.Foo.java".
		File packaged = new File(folder.getRoot(), "Foo.java");
		FileUtils.writeStringToFile(packaged, "package a.b;\n// reads the parser settings\nclass Foo { int x = 1; }\n",
				StandardCharsets.UTF_8);
		// This file has no package line, so its expected key starts with a bare dot:
		// ".Bar.groovy".
		File unpackaged = new File(folder.getRoot(), "Bar.groovy");
		FileUtils.writeStringToFile(unpackaged, "/* writes reports */\nclass Bar {}\n", StandardCharsets.UTF_8);
		File groovy = new File(folder.getRoot(), "SalesReport.groovy");
		FileUtils.writeStringToFile(groovy, "package com.shop.report\n// comma separated values\nclass SalesReport {}\n",
				StandardCharsets.UTF_8);
		// Baz has no comment at all, which is why four files yield only three keys.
		File silent = new File(folder.getRoot(), "Baz.java");
		FileUtils.writeStringToFile(silent, "package a.b;\nclass Baz {}\n", StandardCharsets.UTF_8);

		// Each outer key maps comment words to their stems, so "reports" maps to "report" below.
		Map<String, Map<String, String>> comments = extractionService.extractWordsFromComments(Arrays.asList(packaged, unpackaged, groovy, silent));

		assertEquals(3, comments.size());
		assertEquals("parser", comments.get("a.b.Foo.java").get("parser"));
		// x appears only in code after the line comment, so its absence shows that extraction
		// stops where the comment ends.
		assertFalse("code after the comment is not taken", comments.get("a.b.Foo.java").containsKey("x"));
		assertEquals("report", comments.get(".Bar.groovy").get("reports"));
		assertTrue("a package line without a semicolon keeps its whole name", comments.containsKey("com.shop.report.SalesReport.groovy"));
	}

	@Test
	public void germanWordsGetGermanStemsAndEnglishWordsPorterStems() throws Exception {
		// The words all come from the German payment comment, and the assertions expect German
		// stems for them rather than the English ones checked in the second list.
		Map<String, String> german = stemService.wordsToRoot(Arrays.asList("verarbeitet", "die", "zahlungen", "der", "kunden",
				"und", "prüft", "kreditkarten"));
		assertEquals("kund", german.get("kunden"));
		assertEquals("zahlung", german.get("zahlungen"));

		Map<String, String> english = stemService.wordsToRoot(Arrays.asList("the", "parser", "reads", "running", "settings"));
		assertEquals("run", english.get("running"));
		assertEquals("set", english.get("settings"));
		// Stop words are dropped from the result instead of being mapped to themselves, so the map
		// has no key "the".
		assertFalse("stop words have no stem", english.containsKey("the"));
	}

	@Test
	public void wordFilesRoundTripAndTheCommentFlagChoosesTheFile() {
		// The converter builds its file paths from project name and version, so "words" and "1.0"
		// lead to the datadir/words1.0 folder checked at the end.
		Map<GalreZaPropertyKey, String> runParams = new HashMap<>();
		runParams.put(GalreZaPropertyKey.PROJECT_NAME, "words");
		runParams.put(GalreZaPropertyKey.PROJECT_VERSION, "1.0");
		Map<String, Map<String, String>> identifiers = Collections.singletonMap("a.Foo.java", Collections.singletonMap("parsing", "pars"));
		Map<String, Map<String, String>> comments = Collections.singletonMap("a.Foo.java", Collections.singletonMap("reads", "read"));

		// The boolean chooses the file: false for identifier words, true for comment words. Both
		// writes share one folder, and the two round-trip assertions show that neither write
		// replaces the other.
		wordsConverter.classCompWordsToTextFile(identifiers, false, runParams);
		wordsConverter.classCompWordsToTextFile(comments, true, runParams);

		assertEquals(identifiers, wordsConverter.loadClassCompWordsFromTextFile(false, runParams));
		assertEquals(comments, wordsConverter.loadClassCompWordsFromTextFile(true, runParams));
		// This file name belongs to the false-flag write of identifier words.
		assertTrue(new File("../projects/databases/vsm/datadir/words1.0/ClassCompWordsWithStems.txt").isFile());
	}
}
