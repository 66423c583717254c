/*
 * Ranks a project's source classes for a bug report by running eight searches and keeping each
 * class's best result. The report is copied and given its unique search words and their stems.
 * Four lexical searches then run in parallel, and four VSM searches run one after another. The
 * searches cover every mix of "include comments" and "use word stems", and each is fed class words
 * loaded from text files. Results are keyed by issue key and then class name. Merging takes the
 * best of the eight ranks per class, drops classes ranked above 9, sorts them and renumbers ties
 * into "issueKey;className;rank;" lines. Any failure is logged and rethrown unchecked.
 */
package com.galreza.search.services.impl;

import com.galreza.repository.SourceCodeFileDataRepository;
import com.galreza.repository.services.BugReportWordExtractionService;
import com.galreza.repository.services.WordStemService;
import com.galreza.term.score.ClassScoreAndRankService;
import com.galreza.term.score.domain.BugReport;
import com.galreza.term.score.domain.ClassRankAndWeight;
import com.galreza.term.score.domain.ClassRanksLexicalAndVSM;
import com.galreza.term.score.domain.RankedFilesWrapper;
import com.galreza.term.score.lexical.ClassScoreAndRankServiceRunParams;
import com.google.common.base.Throwables;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContextualModelSearcher {
	protected final Logger log = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Classes whose best-of rank is greater than this are left out of the output entirely.
	 */
	private static final int OUTPUT_RANK_THRESHOLD = 9;
	
	@Autowired
	private BugReportWordExtractionService bugReportWordExtractionService;

	@Autowired
	private WordStemService stemService;
	
	/**
	 * The qualifier picks the lexical scorer bean; the VSM one below is chosen the same way, and
	 * both share the ClassScoreAndRankService type.
	 */
	@Autowired
	@Qualifier(value = "LexicalClassRankScorer")
	ClassScoreAndRankService lexicalClassRankScorer;

	@Autowired
	@Qualifier(value = "VSMClassRankScorer")
	ClassScoreAndRankService vsmClassRankScorer;
	
	@Autowired
	SourceCodeFileDataRepository filesDao;
	
	@Transactional
	public List<String> performSearchForClasses(BugReport bugReport) {
		log.info(new StringBuilder("Perform search and rank for bug report: ")
				.append(bugReport.getIssueKey())
				.append(" project: ")
				.append(bugReport.getProjectKey())
				.append(" version: ")
				.append(bugReport.getVersion())
				.toString()
				);
			
		try {
			// search on a copy of the report
			BugReport bugReportCloned = cloneBugReport(bugReport);
			// initialise stores the stems on the copy, so the caller's report is not changed by
			// the search.
			initialise(bugReportCloned);
			List<String> classRankBestOfOutput = performCrClassSearch(bugReportCloned);
			log.info(new StringBuilder("Searched and ranked files size: ")
					.append(classRankBestOfOutput.size())
					.append(" for bug report: ")
					.append(bugReportCloned.getIssueKey())
					.append(" project: ")
					.append(bugReportCloned.getProjectKey())
					.append(" version: ")
					.append(bugReportCloned.getVersion())
					.toString()
					);
			
			return classRankBestOfOutput;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Unable to performSearchForClasses due to ")
					.append(e.getLocalizedMessage())
					.toString()
					);
			
			// Checked exceptions are wrapped in a RuntimeException; unchecked ones are rethrown
			// unchanged.
			throw Throwables.propagate(e);
		}
	}
	
	
	private BugReport cloneBugReport(BugReport bugReport) {
		BugReport bugReportCloned = new BugReport(bugReport.getProjectId(),
				bugReport.getProjectKey(),
				bugReport.getIssueId(),
				bugReport.getIssueKey(),
				bugReport.getVersion());
		bugReportCloned.setBugType(bugReport.getBugType());
		bugReportCloned.setDescription(bugReport.getDescription());
		bugReportCloned.setSummary(bugReport.getSummary());

		return bugReportCloned;
	}
	
	protected void initialise(BugReport bugReport) throws IOException
	{
		// The TreeSet drops duplicate words and sorts them alphabetically before they are stemmed.
		Set<String> uniqueSummaryDescWords = new TreeSet<>();
		uniqueSummaryDescWords.addAll(bugReportWordExtractionService.extractSearchWords(bugReport));
		
		// words to stem words
		List<String> summaryDescWords = new ArrayList<>(uniqueSummaryDescWords);
		bugReport.setSearchWordsStems(new HashMap<>(stemService.wordsToRoot(summaryDescWords)));
	}

	// returns a list of CC, VSM files to consider
	protected List<String> performCrClassSearch(BugReport bugReport) throws InterruptedException, ExecutionException {
		log.info(new StringBuilder("Perform CR Class Search for project: ")
				.append(bugReport.getProjectKey())
				.append(" version: ")
				.append(bugReport.getVersion())
				.toString()
				);

		
		// Used for elapsed seconds with three decimals, e.g. 1234 ms gives "1.234".
		NumberFormat formatter = new DecimalFormat("#0.000");
		
		// CC text search
		long startTime1 = System.currentTimeMillis();
		// One thread per lexical task, so all four searches run at the same time.
		ExecutorService executorService = Executors.newFixedThreadPool(4);

		// Flags are (isIncludeComments, isUseStemWord): plain, stems only, comments only, then
		// comments with stems.
		Future<Map<String, Map<String, ClassRankAndWeight>>> futureCC = submitSearchAndScoreTask(executorService, false, false, bugReport);
		Future<Map<String, Map<String, ClassRankAndWeight>>> futureCCwrdStms = submitSearchAndScoreTask(executorService, false, true, bugReport);
		Future<Map<String, Map<String, ClassRankAndWeight>>> futureCCcomments = submitSearchAndScoreTask(executorService, true, false, bugReport);
		Future<Map<String, Map<String, ClassRankAndWeight>>> futureCCcommentsWrdStms = submitSearchAndScoreTask(executorService, true, true, bugReport);

		RankedFilesWrapper rankedFiles = new RankedFilesWrapper();
		try {
			// Each get() blocks until its task finishes; a failed task surfaces here as an
			// ExecutionException, and the later gets are skipped.
			rankedFiles.setCrClassRankCC(new HashMap<>(futureCC.get()));
			rankedFiles.setCrClassRankCCwrdStms(new HashMap<>(futureCCwrdStms.get()));
			rankedFiles.setCrClassRankCCcomments(new HashMap<>(futureCCcomments.get()));
			rankedFiles.setCrClassRankCCcommentsWrdStms(new HashMap<>(futureCCcommentsWrdStms.get()));
		} finally {
			// Also when a search fails, so that the pool's threads end.
			executorService.shutdown();
		}

		log.info(new StringBuilder("Perform VSM CR Class Search for project: ")
				.append(bugReport.getProjectKey())
				.append(" version: ")
				.append(bugReport.getVersion())
				.toString()
				);
		long endTime1   = System.currentTimeMillis();
		log.debug(new StringBuilder("CR Class Search took: ")
				.append(formatter.format((endTime1 - startTime1) / 1000.000))
				.append(" seconds")
				.toString()
				);
		
		
		// vsm search
		long startTime2 = System.currentTimeMillis();
		
		// The VSM searches run in the calling thread, one at a time, with the same four flag
		// combinations.
		rankedFiles.setCrClassRankCCvsm(new HashMap<>(scoreClassesVSM(false, false, bugReport)));
		rankedFiles.setCrClassRankCCvsmWrdStms(new HashMap<>(scoreClassesVSM(false, true, bugReport)));
		rankedFiles.setCrClassRankCCvsmComments(new HashMap<>(scoreClassesVSM(true, false, bugReport)));
		rankedFiles.setCrClassRankCCvsmCommentsWrdStms(new HashMap<>(scoreClassesVSM(true, true, bugReport)));

		long endTime2   = System.currentTimeMillis();
		log.debug(new StringBuilder("VSM CR Class Search took: ")
				.append(formatter.format((endTime2 - startTime2)/1000.000))
				.append(" seconds")
				.toString()
				);

		return mergeRankedFilesAsBestOf(bugReport, rankedFiles);
	}




	/**
	 * Same setup as the lexical task, but scored with the VSM scorer and run synchronously.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> scoreClassesVSM(boolean isIncludeComments,
			boolean isUseStemWord, BugReport bugReport) {
		ClassScoreAndRankServiceRunParams runParams = new ClassScoreAndRankServiceRunParams(bugReport, isIncludeComments, isUseStemWord);

		if (isIncludeComments) {
			// The comments flag chooses which set of class words is loaded; the loaded map is
			// copied before use.
			runParams.setClassCompWords(new HashMap<>(filesDao.loadClassCompWordsFromTextFile(true, bugReport.getProjectRunParams())));
		} else {
			runParams.setClassCompWords(new HashMap<>(filesDao.loadClassCompWordsFromTextFile(false, bugReport.getProjectRunParams())));
		}
		
		return vsmClassRankScorer.performSearch(runParams);
	}


	private Future<Map<String, Map<String, ClassRankAndWeight>>> submitSearchAndScoreTask(ExecutorService executorService,
			boolean isIncludeComments, boolean isUseStemWord,
			BugReport bugReport) {
		// All four tasks capture the same BugReport object and read it concurrently.
		Callable<Map<String, Map<String, ClassRankAndWeight>>> searchAndScoreTask = new Callable<Map<String, Map<String, ClassRankAndWeight>>>() {
			@Override
			public Map<String, Map<String, ClassRankAndWeight>> call() throws Exception {
				ClassScoreAndRankServiceRunParams runParams = new ClassScoreAndRankServiceRunParams(bugReport, isIncludeComments, isUseStemWord);

				if (isIncludeComments) {
					runParams.setClassCompWords(new HashMap<>(filesDao.loadClassCompWordsFromTextFile(true, bugReport.getProjectRunParams())));
				} else {
					runParams.setClassCompWords(new HashMap<>(filesDao.loadClassCompWordsFromTextFile(false, bugReport.getProjectRunParams())));
				}
				return lexicalClassRankScorer.performSearch(runParams);
			}
		};
		 	
		// Returns at once; the result is collected through the Future in performCrClassSearch.
		return executorService.submit(searchAndScoreTask);
	}

	// merges the ranks of all eight combinations
	protected List<String> mergeRankedFilesAsBestOf(BugReport bugReport, RankedFilesWrapper rankedFiles) {
		// Null means the plain lexical search returned nothing for this issue, and the method then
		// yields an empty list.
		Map<String, Map<String, ClassRanksLexicalAndVSM>> crClassRankBestOf = assignBestOfRank(bugReport, rankedFiles);
		int previousRank = -1;
		int currentRank = -1;
		int normalizedRank = 0;
		
		List<String> classRankBestOfOutput = new ArrayList<>();
		if (crClassRankBestOf == null) {
			return classRankBestOfOutput;
		}
		
		// process each class set i.e. all files mapped against each CR
		// sort the files in the class set using bestOf rank, with the sorted list of all eight ranks as a secondary sort 
		// and output each file with its normalised rank
		
		List<Entry<String, ClassRanksLexicalAndVSM>> sortedList = new Vector<>();
		// assignBestOfRank only ever adds the report's own issue key, so this loop runs at most
		// once.
		for (Entry<String, Map<String, ClassRanksLexicalAndVSM>> issueEntry: crClassRankBestOf.entrySet()) {
			sortedList.clear();
			sortedList.addAll(issueEntry.getValue().entrySet());
			// Sorts by best-of rank, lower first. Ties are broken by comparing the sorted eight
			// ranks element by element, so a class with a better second-best rank comes first.
			Collections.sort(sortedList, new Comparator<Entry<String, ClassRanksLexicalAndVSM>>() {
		         @Override
		         public int compare(final Entry<String, ClassRanksLexicalAndVSM> entry, final Entry<String, ClassRanksLexicalAndVSM> entry1) {
		        	 return ComparisonChain.start()
		        			 .compare(entry.getValue().getRankCCbestOf(), entry1.getValue().getRankCCbestOf())
		        			 .compare(entry.getValue().getListOfEightRanks(), entry1.getValue().getListOfEightRanks(), Ordering.natural().lexicographical())
		        			 .result();
		         }
		     });
			
			// Tied ranks are spread into distinct consecutive numbers, and a class never gets a
			// number below its own rank. E.g. best-of ranks 1,1,3 become 1,2,3, and 1,1,2 become
			// 1,2,3 because the third class's rank 2 is not above the previous 2.
			previousRank = -1;
			normalizedRank = -1;
			for (Entry<String, ClassRanksLexicalAndVSM> classEntry: sortedList) {
				ClassRanksLexicalAndVSM classRanksLexicalAndVSM = classEntry.getValue();
				currentRank = classRanksLexicalAndVSM.getRankCCbestOf();
				if (currentRank < 10) {
					if (currentRank == previousRank) {
						normalizedRank++;
						previousRank = currentRank;
					} else {
						if (normalizedRank >= currentRank) {
							normalizedRank++;
						} else {
							normalizedRank = currentRank;
						}
						previousRank = currentRank;
					}
				} else {
					normalizedRank = classRanksLexicalAndVSM.getRankCCbestOf();
				}
				
				classRanksLexicalAndVSM.setRank(normalizedRank);
				
				// Each output line has the form issueKey;className;rank; with the renumbered rank.
				String resultLine = new StringBuilder(issueEntry.getKey()).append(";").append(classEntry.getKey()).append(";").append(classRanksLexicalAndVSM.getRank()).append(";").toString();
				classRankBestOfOutput.add(resultLine);
			}
		}
		return classRankBestOfOutput;
	}

	// For a CR and for each class get the best rank from all 8 combinations, 
	// the weight is taken from the best rank; classes ranked above 9 are skipped
	private Map<String, Map<String, ClassRanksLexicalAndVSM>> assignBestOfRank(BugReport bugReport,
			RankedFilesWrapper rankedFiles) {
		// Candidate classes come only from the plain lexical search; a class found only by the
		// other seven searches is never considered.
		if (!rankedFiles.getCrClassRankCC().containsKey(bugReport.getIssueKey())) { 
			log.warn(new StringBuilder("No ranked classes found for project: ")
					.append(bugReport.getProjectKey())
					.append(" version: ")
					.append(bugReport.getVersion())
					.toString()
					);
			return null;
		}
					
		Map<String, Map<String, ClassRanksLexicalAndVSM>> crClassRankBestOf = new TreeMap<>();
		
		for (String clazzNameOnly: rankedFiles.getCrClassRankCC().get(bugReport.getIssueKey()).keySet()) {
			// A search with no entry for this class contributes this value, with both fields set
			// to 9999, to the best-of comparison.
			ClassRankAndWeight rankCC = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCC().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCC().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCC = rankedFiles.getCrClassRankCC().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}	
			
			ClassRankAndWeight rankCCvsm = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCvsm().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCvsm().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCvsm = rankedFiles.getCrClassRankCCvsm().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}
			
			ClassRankAndWeight rankCCcomment = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCcomments().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCcomments().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCcomment = rankedFiles.getCrClassRankCCcomments().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}			
			
			ClassRankAndWeight rankCCvsmComment = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCvsmComments().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCvsmComments().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCvsmComment = rankedFiles.getCrClassRankCCvsmComments().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}
			

			ClassRankAndWeight rankCCwrdStms = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCwrdStms().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCwrdStms().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCwrdStms = rankedFiles.getCrClassRankCCwrdStms().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}	
			
			ClassRankAndWeight rankCCcommentWrdStms = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCcommentsWrdStms().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCcommentsWrdStms().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCcommentWrdStms = rankedFiles.getCrClassRankCCcommentsWrdStms().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}
			
			ClassRankAndWeight rankCCvsmWrdStms = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCvsmWrdStms().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCvsmWrdStms().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCvsmWrdStms = rankedFiles.getCrClassRankCCvsmWrdStms().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}
			
			ClassRankAndWeight rankCCvsmCommentWrdStms = new ClassRankAndWeight(9999f, 9999);
			if (rankedFiles.getCrClassRankCCvsmCommentsWrdStms().containsKey(bugReport.getIssueKey()) && rankedFiles.getCrClassRankCCvsmCommentsWrdStms().get(bugReport.getIssueKey()).containsKey(clazzNameOnly)) {
				rankCCvsmCommentWrdStms = rankedFiles.getCrClassRankCCvsmCommentsWrdStms().get(bugReport.getIssueKey()).get(clazzNameOnly);
			}
			
			
			// min is applied pairwise across all eight results, innermost pair first, so the
			// result is the best of the eight.
			ClassRankAndWeight rankCCbestOf = ClassRankAndWeight.min(rankCC,  
				ClassRankAndWeight.min(rankCCvsm,
				ClassRankAndWeight.min(rankCCcomment,
				ClassRankAndWeight.min(rankCCvsmComment,
				ClassRankAndWeight.min(rankCCwrdStms,
				ClassRankAndWeight.min(rankCCvsmWrdStms,
				ClassRankAndWeight.min(rankCCcommentWrdStms, rankCCvsmCommentWrdStms)))))));
			
			
			if (rankCCbestOf.getRank() > OUTPUT_RANK_THRESHOLD) {
				continue;
			}
			
			// The constructor takes the best-of rank and then the eight ranks in this order, which
			// differs from both the min nesting and the wrapper setters; keep the order when
			// editing.
			ClassRanksLexicalAndVSM classRanksLexicalAndVSM = new ClassRanksLexicalAndVSM(rankCCbestOf.getRank(), rankCC.getRank(), rankCCvsm.getRank(), rankCCcomment.getRank(), rankCCvsmComment.getRank(),
					rankCCwrdStms.getRank(),  rankCCvsmWrdStms.getRank(), rankCCcommentWrdStms.getRank(), rankCCvsmCommentWrdStms.getRank()
					);      
			classRanksLexicalAndVSM.setClassName(clazzNameOnly);
			classRanksLexicalAndVSM.setRank(rankCCbestOf.getRank());
			classRanksLexicalAndVSM.setWeight(rankCCbestOf.getWeight());
			classRanksLexicalAndVSM.sortListOfEightRanks(); // so that we can use natural ordering for a list
			
			// The issue's map is created only when a class passes the threshold. If none do, the
			// method returns an empty map rather than null, and the merge yields an empty list.
			if (!crClassRankBestOf.containsKey(bugReport.getIssueKey())) {
				crClassRankBestOf.put(bugReport.getIssueKey(), new HashMap<>());
			}
			
			crClassRankBestOf.get(bugReport.getIssueKey()).put(clazzNameOnly, classRanksLexicalAndVSM);
		}

		return crClassRankBestOf;
	}
}
