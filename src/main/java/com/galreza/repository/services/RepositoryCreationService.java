package com.galreza.repository.services;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.term.score.lucene.ComponentWordsIndexer;
import com.galreza.utils.ListPartitioner;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The services responsible for splitting and extracting all source code file words and create Vector space model term frequency matrix.
 *
 */
@Service
public class RepositoryCreationService {
    private Logger log = Logger.getLogger(getClass().getName());

    @Autowired
    private SourceCodeTermExtractionService sourceCodeExtractionService;

    @Autowired
    private ComponentWordsIndexer vsmIndexer;

    /**
     * Class name to word-to-stem map for the current pass. The indexer is handed this same
     * instance.
     */
    @JsonSerialize(contentUsing = MapSerializer.class)
    @JsonDeserialize(contentUsing = MapDeserializer.class)

    private Map<String, Map<String, String>> classCompWords;

    /**
     * Must be set before createRepositoryFromSourceFiles. The output path and every index call
     * read it.
     */
    private Map<GalreZaPropertyKey, String> projectRunParams;


    /**
     * Main method which extracts words and does vsm indexing.
     *
     * @param files source files to process
     * @return "OK" when processing finished
     * @throws FileNotFoundException
     * @throws IOException
     * @throws InterruptedException
     */
    public String createRepositoryFromSourceFiles(final Collection<File> files) throws FileNotFoundException, IOException, InterruptedException {

        classCompWords = new HashMap<>();

        final NumberFormat formatter = new DecimalFormat("#0.000");

        long startTime1 = System.currentTimeMillis();

        /* ************* perform with words only ****************************/
        log.info( "Performing words only." );

        final List<Callable<Map<String, Map<String, String>>>> callableTasks = new ArrayList<>();
        
        // ListPartitioner groups the files into lists of size 100. Each list becomes one
        // extraction task, and the same lists are reused for the comment pass.
        final List<List<File>> partitions = ListPartitioner.partition(new ArrayList<>(files), 100);

        for (List<File> fileList : partitions) {
            callableTasks.add(createWordExtractionTask(fileList));
        }

        // Must finish before the JSON write and indexing, which both read classCompWords.
        performWordExtraction(callableTasks);

        writeToOutputFile(convertClassWordsMapToJson(),
                          "ClassCompWordsWithStems.txt");

        prepareVsmIndex("words only.", false);

        long endTime1 = System.currentTimeMillis();
        // Milliseconds become seconds with three decimals, e.g. 1234 ms logs as "1.234".
        log.info("Processing source code words took: " + formatter.format((endTime1 - startTime1) / 1000d) + " seconds");

        /* ********************* perform words and comments *************************/
        long startTime2 = System.currentTimeMillis();

        log.info( "Performing words and comments." );
        // Clearing the shared map means the comment pass writes and indexes only comment words.
        // Identifier results were already written and indexed above.
        classCompWords.clear();

        // Runs batches one after another on the calling thread. A class name seen again overwrites
        // its earlier entry.
        for (List<File> fileList : partitions) {
            classCompWords.putAll(sourceCodeExtractionService.extractWordsFromComments(fileList));
        }

        writeToOutputFile(convertClassWordsMapToJson(),
                          "ClassCompWordsStemsWithComments.txt");

        prepareVsmIndex("words and comments.", true);

        long endTime2 = System.currentTimeMillis();
        log.info("Processing source code comments took: " + formatter.format((endTime2 - startTime2) / 1000d) + " seconds");

        return "OK";
    }

    /**
     * Builds the two indexes of the current pass, plain and stemmed words, in the folders of its
     * kind (with or without comments). The indexer is reconfigured through setters, so these calls
     * must not overlap.
     */
    private void prepareVsmIndex(final String mode, final boolean isIncludeComments) {

        log.info("Creating vsm index with " + mode);
        createVsmIndex(projectRunParams, isIncludeComments, false);
        createVsmIndex(projectRunParams, isIncludeComments, true);
    }

    private void performWordExtraction(final List<Callable<Map<String, Map<String, String>>>> callableTasks) throws InterruptedException {

        // At most 20 batches run at once. invokeAll blocks until every task has finished or
        // failed.
        final ExecutorService executorService = Executors.newFixedThreadPool(20);

        final List<Future<Map<String, Map<String, String>>>> futures = executorService.invokeAll(callableTasks);
        // Every task has ended once invokeAll returns, so the pool is shut down before the results
        // are read.
        executorService.shutdown();

        for (final Future<Map<String, Map<String, String>>> future : futures) {
            try {
                // Results are merged in task order, so for a class name present in two batches the
                // later batch wins. A failed batch is logged and stops the run, so that no words
                // file or index is written without its classes.
                classCompWords.putAll(future.get());

            } catch (final ExecutionException e) {
                log.error("Unable to execute word extractions due to error: " + e.getLocalizedMessage() +
                          "\n for project: " + projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME) +
                          " version: " + projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION), e);
                throw new IllegalStateException(e);
            }
        }
    }

    private String convertClassWordsMapToJson() throws JsonProcessingException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(classCompWords);
    }

    private void writeToOutputFile(final String outputLines, final String fileName) throws IOException {
        // Name and version are joined without a separator, e.g. "proj" and "1.0" give
        // ".../datadir/proj1.0/". The path is relative to the working directory.
        FileUtils.writeStringToFile(new File(getFileLocation() + fileName),
                                    outputLines, "UTF-8");
    }

    private String getFileLocation() {
        return "../projects/databases/vsm/datadir/" + projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME) + projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION) + "/";
    }

    private Callable<Map<String, Map<String, String>>> createWordExtractionTask(final List<File> fileList) {

        return () -> sourceCodeExtractionService.extractWordsFromIdentifiers(fileList);
    }

    public void setProjectRunParams(final Map<GalreZaPropertyKey, String> projectRunParams) {
        this.projectRunParams = projectRunParams;
    }

    /**
     * Creates a vsm index for the project version from the current class words,
     * optionally including comments and using stem words.
     */
    private void createVsmIndex(final Map<GalreZaPropertyKey, String> projectRunParams,
                                final boolean isIncludeComments,
                                final boolean isUseStemWord) {
        try {
            log.debug("Creating vsm index with isIncludeComments: " + isIncludeComments + ", isUseStemWord: " + isUseStemWord);
            vsmIndexer.setIncludeComments(isIncludeComments);
            vsmIndexer.setUseStemWord(isUseStemWord);

            vsmIndexer.setClassCompWords(classCompWords);
            vsmIndexer.createIndexWriter(projectRunParams);
            // The empty list is passed because the class words were already set on the indexer.
            vsmIndexer.performDataIndexing(new ArrayList<>());

        } catch (final Exception e) {
            log.error("Unable to vsm indexing due to error: " + e.getLocalizedMessage() +
                      "\n for project: " + projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME) +
                      " version: " + projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION), e);
            // Throwables.propagate always throws, so a failure here ends the remaining index
            // builds and the whole run.
            Throwables.propagate(e);
        }
    }


}
