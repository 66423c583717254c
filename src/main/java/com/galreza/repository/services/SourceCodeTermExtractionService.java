/*
 * Turns batches of Java source files into maps from a class key to that class's words, each paired
 * with its stem. Identifier words and comment words are gathered separately and then stemmed
 * through WordStemService. Two routes are chosen by the fast.docker.enabled property: the local
 * route runs the Jim name extractor per file for identifiers and scans trimmed source lines for
 * comments, while the other route hands the whole batch to App for both. initialize must run
 * first, because it creates the extractor and App and parses the flag that picks the route.
 */
package com.galreza.repository.services;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import uk.ac.open.fast.App;
import uk.org.facetus.jim.core.FileData;
import uk.org.facetus.jim.core.Jim;
import uk.org.facetus.jim.core.NameExtractor;

/**
 * The services responsible for splitting and extracting words from source code identifiers and comments
 * and mapping them to their stems.
 *
 */
@Service
public class SourceCodeTermExtractionService extends AbstractFileTermExtractor {

    private Logger log = Logger.getLogger(getClass().getName());
    private App app;
    private Jim jim;
    private NameExtractor nameExtractor;

    @Autowired
    protected WordStemService stemService;

    /**
     * Defaults to "false" when the property is unset; Boolean.parseBoolean in initialize yields
     * true only for "true" in any letter case.
     */
    @Value("${fast.docker.enabled:false}")
    public String fastDockerEnabled;

    /**
     * Holds the parsed form of the flag and stays false until initialize runs.
     */
    private boolean isFastDockerEnabled = false;

    @PostConstruct
    public void initialize() {
        jim = new Jim();
        nameExtractor = jim.create();
        app = new App();
        isFastDockerEnabled = Boolean.parseBoolean(fastDockerEnabled);
        log.info("Property fastDockerEnabled: " + fastDockerEnabled + ", isFastDockerEnabled: " +  isFastDockerEnabled);
    }

    /**
     * Extracts the words from identifiers and returns a map, which contains Class name as Key and the class words mapped to their stems as value.
     * @param files source files to process
     * @return class name to word stem map
     */
    public Map<String, Map<String, String>> extractWordsFromIdentifiers(final List<File> files) {

        // Each call fills and returns its own map, so results of separate batches never share a
        // map.
        final Map<String, Map<String, String>> classCompWords = new HashMap<>();

        if (!isFastDockerEnabled) {
            for (final File file : files) {
                processWordExtractionsFromFileContent(file, classCompWords);
            }
            return classCompWords;
        }

        // App returns terms already grouped by class name, so the per-class stemming below is all
        // that is left to do.
        final Map<String, Set<String>> classNamesWithTerms = app.getIdentifierTerms(files);
        performExtraction(classCompWords, classNamesWithTerms);

        return classCompWords;
    }

    private void performExtraction(final Map<String, Map<String, String>> classCompWords, final Map<String, Set<String>> classNamesWithTerms) {

        for (final Map.Entry<String, Set<String>> classTermSet : classNamesWithTerms.entrySet()) {
            // Each class is stemmed in its own try, so one failing class is logged and left out
            // while the others are still added.
            try {
                final Map<String, String> wordStem = stemService.wordsToRoot(classTermSet.getValue().stream().distinct().collect(Collectors.toList()));
                classCompWords.put(classTermSet.getKey(), wordStem);

            } catch (Exception e) {
                log.error("Error while parsing class file: " + classTermSet.getKey(), e)
                ;
            }
        }
    }

    private void processWordExtractionsFromFileContent(final File file, final Map<String, Map<String, String>> classCompWords) {
        try {
            // The extractor yields the file's identifier token set together with the package and
            // file name used for the key below.
            final FileData fileData = nameExtractor.process(file.getAbsolutePath());
            final List<String> listWithoutDuplicates = removeDuplicateWords(fileData.tokenSet());

            final Map<String, String> wordStem = stemService.wordsToRoot(listWithoutDuplicates);

            final String fullFileName = fileData.packageName() + "." + fileData.fileName();
            // The key joins package and file name with a dot; a later file with the same key
            // replaces the earlier entry.
            classCompWords.put(fullFileName, wordStem);
        } catch (final IOException e) {
            // An unreadable file is logged and left out of the result; the remaining files of the
            // batch still run.
            log.error("Unable to process file: " + file + " due to error " + e.getLocalizedMessage(), e);
        }
    }

    private List<String> removeDuplicateWords(final Set<String> tokens) {
        // The input is a Set, so its elements are already unique; the stream mainly turns it into
        // the List that wordsToRoot takes.
        return tokens.stream().distinct().collect(Collectors.toList());
    }

    public Map<String, Map<String, String>> extractWordsFromComments(final List<File> files) {
        final Map<String, Map<String, String>> classCompWords = new HashMap<>();

        if (!isFastDockerEnabled) {
            for (final File file : files) {
                // On this route a file whose comments cannot be read is skipped with no log entry.
                try {
                    processWordExtractionFromFileComments(file, classCompWords);
                } catch (final IOException e) {
                }
            }
            return classCompWords;
        }

        final Map<String, Set<String>> classNamesWithCommentTerms = app.getCommentTerms(files);
        performExtraction(classCompWords, classNamesWithCommentTerms);

        return classCompWords;
    }

    private void processWordExtractionFromFileComments(final File fileEntry, final Map<String, Map<String, String>> classCompWords) throws FileNotFoundException, IOException {

        String packageName = "";
        final String fileName = fileEntry.getName();

        // A TreeSet keeps comment words unique and sorted, so stemming and language detection
        // receive them in alphabetical order.
        final Set<String> commentWords = new TreeSet<>();
        String inputLine = "";

        final BufferedReader in = new BufferedReader(new FileReader(fileEntry.getCanonicalPath()));

        final LineIterator itr = IOUtils.lineIterator(in);

        try {
            while (itr.hasNext()) {
                // Trimming lets indented comment lines match the prefix checks below.
                inputLine = StringUtils.trimToEmpty(itr.nextLine());

                // Only lines that begin with a comment marker count, so a trailing comment after
                // code on the same line is not collected; the marker itself is passed to
                // tokenizeWords along with the text.
                if (StringUtils.startsWith(inputLine, "/*") || StringUtils.startsWith(inputLine, "*") ||
                        StringUtils.startsWith(inputLine, "*/") || StringUtils.startsWith(inputLine, "//")) {
                    commentWords.addAll(tokenizeWords(inputLine));
                }
                if (inputLine.startsWith("package ")) {
                    // Expects one space; a trailing semicolon is dropped where there is one, e.g. "package a.b;" and "package a.b" yield "a.b".
                    packageName = StringUtils.removeEnd(inputLine.split(" ")[1], ";");
                }
            }
        } finally {
            // Closing in finally releases the reader even when tokenizing throws; errors on close
            // are ignored.
            closeQuietly(in);
        }

        // A file with no comment words gets no entry, so this map can hold fewer classes than the
        // identifier map.
        if (commentWords.size() > 0) {
            final List<String> listWithoutDuplicates = removeDuplicateWords(commentWords);

            final Map<String, String> commentWordStem = stemService.wordsToRoot(listWithoutDuplicates);
            classCompWords.put(packageName == null ? fileName : packageName + "." + fileName, commentWordStem);
        }
    }

    private void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException e) {
        }
    }

}
