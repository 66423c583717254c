package com.galreza.search.services;

import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.domain.ChangeRequestData;
import com.galreza.domain.FileData;
import com.galreza.search.services.impl.ChangeRequestLoader;
import com.galreza.search.services.impl.ContextualModelSearcher;
import com.galreza.term.score.domain.BugReport;
import com.galreza.utils.LicenseChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ranks source files for a bug report and records the top hits on the stored change request, with
 * the hit limit chosen by bug type.
 */
@Service
public class FileSearchAndRankService {

  protected final Logger log = LoggerFactory.getLogger(getClass().getName());

  @Autowired
  LicenseChecker licenseChecker;

  @Autowired
  ChangeRequestLoader changeRequestLoader;

  @Autowired
  ContextualModelSearcher contextualModelSearcher;
  
  @Autowired
  private GalreZaConfig galreZaConfig;

  /**
   * Searches for files relevant to a given BugTicket.
   * 
   * @param bugReport
   * @return list of files - ranked.
   */
  public List<String> performSearch(BugReport bugReport) {

    log.info("bugReport: " + bugReport);

    try {
      // Before any search is attempted, verify license credentials
      licenseChecker.checkLicenseCredentials();

      // store current change request data.
      ChangeRequestData changeRequestData = changeRequestLoader.performLoad(bugReport);

      // if JIRA ticket and no change in summary and description, don't proceed
      // with rankings
      if (!changeRequestData.isSummaryAndDescriptionChanged() && (bugReport.getBugType().equals(BugReport.JIRA_BUG_TYPE))) {
        // Callers get null, not an empty list, when a JIRA ticket's summary and description are
        // unchanged, and nothing is written back.
        return null;
      }

      List<String> suggestedClasses = contextualModelSearcher.performSearchForClasses(bugReport);
      updateSuggestedClasses(changeRequestData, suggestedClasses, bugReport);

      return suggestedClasses;

    } catch (Exception e) {
      log.error("Unable to search for relevant classes due to error: " + e.getLocalizedMessage() + "\n" + " for project: "
          + bugReport.getProjectKey() + " version: " + bugReport.getVersion(), e);
      // Only unchecked exceptions reach this block, so rethrowing needs no throws clause.
      throw e;
    }

  }

  /**
   * Update changeRequest with suggested files.
   * 
   * @param changeRequest
   *          that to be updated.
   * @param suggestedClasses
   * @param bugReport
   */
  private void updateSuggestedClasses(ChangeRequestData changeRequest, List<String> suggestedClasses, BugReport bugReport) {
    // With no suggestions the change request is left untouched.
    if (suggestedClasses == null) {
      return;
    }
    Set<FileData> filesSuggested = new HashSet<>();
    // The limit must be read before the loop because it bounds it. A non-numeric property throws
    // NumberFormatException.
    int hitsToDisplay = getMaxHitsToDisplayThreshold(bugReport);
    StringBuffer sb = new StringBuffer();
    String[] searchResults;
    // The loop stops at the smaller of the limit and the list size. A limit of zero still stores
    // an empty text and an empty file set.
    for (int i = 0; (i < hitsToDisplay) && (i < suggestedClasses.size()); i++) {
      // each result is ';'-separated, with the file name at index 1 and the rank at index 2
      searchResults = suggestedClasses.get(i).split(";");
      sb.append("(");
      // The zero pad depends on the position i, not on the rank printed.
      if (i < 9) {
        sb.append(0);
      }
      // Stored ranks are 0-based and shown 1-based, so "x;com/Foo.java;0" becomes "(01)
      // com/Foo.java".
      int rank = Integer.valueOf(searchResults[2]);
      rank++;
      sb.append(rank).append(") ").append(searchResults[1]).append("\n");
      filesSuggested.add(createFileData(bugReport, rank, searchResults[1]));

    }
    changeRequest.setFilesSuggested(sb.toString());
    changeRequest.setFiles(filesSuggested);
    // update files and files suggested.
    changeRequestLoader.updateSuggestedFiles(changeRequest);

  }

  /**
   * Create and initialize a new FileData instance.
   * 
   * @param fullFileName
   */
  private FileData createFileData(BugReport bugReport, int rank, String fullFileName) {
    FileData fileData = new FileData();
    // The id is the 1-based display rank.
    fileData.setId(rank);
    fileData.setFileName(fullFileName);
    fileData.setProjectName(bugReport.getProjectKey());
    fileData.setProjectVersion(bugReport.getVersion());
    return fileData;

  }

  /**
   * Max hits to display threshold depending on bugtype, returned so that concurrent searches
   * share no field
   */
  private int getMaxHitsToDisplayThreshold(BugReport bugReport) {
  // if JIRA ticket, read from JIRA max hits to display threshold
      if (bugReport.getBugType().equals(BugReport.JIRA_BUG_TYPE)) {
          return Integer.valueOf(galreZaConfig.getProperty(bugReport.getProjectRunParams(), GalreZaPropertyKey.MAX_HITS_TO_DISPLY_JIRA));
      } // IDE Plugin, read from ide-plugin max hits to display threshold
      else {
          return Integer.valueOf(galreZaConfig.getProperty(bugReport.getProjectRunParams(), GalreZaPropertyKey.MAX_HITS_TO_DISPLY_IDE));
      }
  }

}
