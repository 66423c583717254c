/*
 * Turns a bug report into a stored change-request record and links file records to such a record,
 * each public method in one transaction. performLoad copies the report's fields into a new entity.
 * For Jira-type reports whose issue key is already stored, it reuses the stored id only when the
 * summary or description changed, and skips the save otherwise. updateSuggestedFiles swaps each
 * attached file for the stored one with the same project name, version and file name, or saves it
 * as new, then saves the request with the resolved set.
 */
package com.galreza.search.services.impl;

import com.galreza.domain.ChangeRequestData;
import com.galreza.domain.FileData;
import com.galreza.repository.ChangeRequestDataRepository;
import com.galreza.repository.FileDataRepository;
import com.galreza.term.score.domain.BugReport;
import com.galreza.utils.DateUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ChangeRequestLoader {
	protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	@Autowired
	private ChangeRequestDataRepository crRepository;

	@Autowired
	private FileDataRepository fdRepository;
	
	/**
	 * 1. save a transient CR entity
	 * or
	 * 2. merge an existing CR entity 
	 */
	@Transactional
	public ChangeRequestData performLoad(BugReport bugReport) {
		// A fresh entity is built on every call and returned whether or not it gets saved.
		ChangeRequestData newCR = new ChangeRequestData();
		newCR.setDescription(bugReport.getDescription());
		newCR.setIssueKey(bugReport.getIssueKey());
		newCR.setProjectName(bugReport.getProjectKey());
		newCR.setProjectVersion(bugReport.getVersion());
		newCR.setSummary(bugReport.getSummary());

		// For an existing Jira issueKey, only save when the description or summary changes
		boolean saveOrUpdate = true;
		// Reports of any other type skip the lookup and are saved on every call.
		if (bugReport.getBugType().equals(BugReport.JIRA_BUG_TYPE)) {
			List<ChangeRequestData> existingCRs = crRepository.findByIssueKey(bugReport.getIssueKey());
			if (existingCRs != null && existingCRs.size() > 0) {
				// When several records share the issue key, only the first returned is compared.
				saveOrUpdate = processExistingCR(newCR, existingCRs.get(0));
			} 
		}
		
		// On the unchanged path nothing is written and lastUpdated stays unset on the returned
		// object.
		if (saveOrUpdate) {
			newCR.setLastUpdated(DateUtilities.getCurrentTimestamp());
			crRepository.save(newCR);
		}
		return newCR;
	}
	

	
	// if returns true then the summary and/or description have changed and the CR data must be updated
	private boolean processExistingCR(ChangeRequestData newCR, ChangeRequestData existingCR) {
	    if (existingCR.hasNewSummaryAndDescription(newCR)) {
	    	// The existing id makes the save merge into the stored row instead of adding one.
	    	newCR.setId(existingCR.getId());
	    	return true;
	    } else {
	    	// The returned entity carries this flag so the caller can tell an unchanged report
	    	// from a saved one.
	    	newCR.setSummaryAndDescriptionChanged(false);
	    	return false;
	    }
	}
	

	
	@Transactional
	public void updateSuggestedFiles(ChangeRequestData changeRequest) {
		// The timestamp is set before the null check, but with no files the method returns without
		// saving it.
		changeRequest.setLastUpdated(DateUtilities.getCurrentTimestamp());
		
		if (changeRequest.getFiles() ==  null) 
			return;

		List<FileData> files = new ArrayList<FileData>();
		// Files are resolved one by one; an exception from any file is rethrown and ends the whole
		// update before the save.
		changeRequest.getFiles().stream().forEach(fileData -> collectFilesChanged(changeRequest, files, fileData));
		// The resolved list replaces the original collection; duplicates collapse according to
		// FileData's equality.
		changeRequest.setFiles(new HashSet<>(files));
		crRepository.save(changeRequest);
	}

	private void collectFilesChanged(ChangeRequestData cr, List<FileData> files, FileData fileData) {
		try {
			FileData fd = fdRepository.findByBusinessKey(cr.getProjectName(), cr.getProjectVersion(),
					fileData.getFileName());
			if (fd != null) {
				fileData = fd;
			} else {
				// Clearing the id makes the save insert a new row instead of writing to whatever
				// id the incoming object held.
				fileData.setId(null);
				fileData.setCreated(DateUtilities.getCurrentTimestamp());
				fileData = fdRepository.save(fileData);
			}

			// Set on both the found and the newly saved record.
			fileData.setLastUpdated(DateUtilities.getCurrentTimestamp());
			files.add(fileData);
		} catch (Exception e) {
			// Logs which issue and file failed, then rethrows so updateSuggestedFiles stops.
			logger.error(new StringBuilder("changeRequestData.getIssueKey(): ")
					.append(cr.getIssueKey())
					.append(", fileData.getFileName(): ")
					.append(fileData.getFileName())
					.toString());
			throw e;
		}
	}

}
