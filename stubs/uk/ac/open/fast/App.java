/*
 * Stand-in for the FAST source code term extractor, which no package registry serves. It gives,
 * per file, the identifier words and the comment words under the key "package.FileName.java",
 * handing the reading of each file on to the JIM stand-in.
 */
package uk.ac.open.fast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import uk.org.facetus.jim.core.FileData;
import uk.org.facetus.jim.core.Jim;
import uk.org.facetus.jim.core.NameExtractor;

public class App {

	private final NameExtractor nameExtractor = new Jim().create();

	public Map<String, Set<String>> getIdentifierTerms(List<File> files) {
		return terms(files, FileData::tokenSet);
	}

	public Map<String, Set<String>> getCommentTerms(List<File> files) {
		return terms(files, FileData::commentSet);
	}

	private Map<String, Set<String>> terms(List<File> files, Function<FileData, Set<String>> words) {
		Map<String, Set<String>> classNamesWithTerms = new HashMap<>();
		for (File file : files) {
			try {
				FileData fileData = nameExtractor.process(file.getAbsolutePath());
				classNamesWithTerms.put(fileData.packageName() + "." + fileData.fileName(), words.apply(fileData));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return classNamesWithTerms;
	}
}
