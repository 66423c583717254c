package com.galreza.repository.services;

import com.galreza.term.score.domain.BugReport;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Service to extract words from bug report.
 *
 */
@Service
public class BugReportWordExtractionService extends AbstractFileTermExtractor {

    private Logger log = Logger.getLogger(getClass().getName());


    /**
     * Returns the search words from the given bug report.
     *
     * @param bugReport bug report from which search terms need to be extracted
     * @return list of search terms from bug report
     */
    public List<String> extractSearchWords(final BugReport bugReport) {
        // The space keeps the last summary word and the first description word apart. A null part
        // is concatenated as the text "null".
        try {
            return tokenizeWords(bugReport.getSummary() + " " + bugReport.getDescription());
        } catch (IOException e) {
            log.error("Unable to parse bug search query due to error: " + e.getLocalizedMessage() +
                      "\n for project: " + bugReport.getProjectKey() +
                      " version: " + bugReport.getVersion(), e);
            // Logs the error first, then rethrows the IOException unchecked, so callers need no
            // throws clause.
            throw Throwables.propagate(e);
        }
    }
}
