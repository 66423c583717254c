/*
 * Ranks every candidate class of a bug report by a lexical score and returns the ranks keyed by
 * issue key, then by class name. performSearch loads score values from per-project configuration
 * into fields and primes the shared FileNamesExtractor. It then extracts summary key-position
 * words and stack-trace classes into a unit of work and scores each class on its own. The results
 * are sorted by weight, highest first, and numbered from 0. Subclasses can replace
 * searchForRelevantClasses and still reuse the sorting and ranking steps.
 */
package com.galreza.term.score.lexical;

import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.term.score.ClassScoreAndRankService;
import com.galreza.term.score.domain.ClassRankAndWeight;
import com.galreza.utils.AtomicFloat;
import com.galreza.utils.BreakException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("LexicalClassRankScorer")
public class LexicalClassRankScorer implements ClassScoreAndRankService {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	@Autowired
	private GalreZaConfig galreZaConfig;
	@Autowired
	private FileNamesExtractor fileNamesExtractor;

	/**
	 * Comma-separated configuration values split in initialize; the key-position and stack-trace
	 * lists need at least four entries and the term scores three.
	 */
	private String[] kpScores;
	private String[] stScores;
	private String[] ttScores;

	private float kpScoreFirst;
	private float kpScoreSecond;
	private float kpScorePenUlt;
	private float kpScoreLast;

	private float stScore1;
	private float stScore2;
	private float stScore3;
	private float stScore4;

	private float ttScore1;
	private float ttScore2;
	private float ttScore3;

	@Override
	@Transactional
	public Map<String, Map<String, ClassRankAndWeight>> performSearch(ClassScoreAndRankServiceRunParams runParams) {
		log.debug("Scoring and ranking with isIncludeComments: " + runParams.isIncludeComments()
				+ ", isUseStemWord: " + runParams.isUseStemWord() + " for project: "
				+ runParams.getBugReport().getProjectKey() + " version: " + runParams.getBugReport().getVersion());
		// Must run first, because it also loads the extractor's indices and frame pattern that the
		// two fetch calls below depend on.
		initialize(runParams.getBugReport().getProjectRunParams());
		RankScorerUnitOfWork unitOfWork = new RankScorerUnitOfWork(runParams);
		unitOfWork.setSummaryFileNames(
				fileNamesExtractor.fetchWordsInKeyPositions(runParams.getBugReport().getSummary()));
		unitOfWork.setStackTraceClasses(
				fileNamesExtractor.fetchClassesFromStackTrace(runParams.getBugReport().getDescription()));
		Map<String, Map<String, ClassRankAndWeight>> crClassRank = new HashMap<String, Map<String, ClassRankAndWeight>>();
		searchForRelevantClasses(unitOfWork, crClassRank);
		return crClassRank;
	}

	protected void searchForRelevantClasses(RankScorerUnitOfWork unitOfWork,
			Map<String, Map<String, ClassRankAndWeight>> crClassRank) {
		TreeMap<String, ClassRankAndWeight> rankedResults = new TreeMap<String, ClassRankAndWeight>();
		unitOfWork.getClassCompWords().entrySet().stream()
				.forEach(clsCmpWrds -> scoreAndRankClasses(clsCmpWrds, unitOfWork, rankedResults));
		List<Map.Entry<String, ClassRankAndWeight>> sortedList = new Vector<Map.Entry<String, ClassRankAndWeight>>(
				rankedResults.entrySet());
		sortRankedResultsInDescendingOrder(sortedList);
		prepareRankPerClassAndCR(unitOfWork.getIssueKey(), sortedList, crClassRank);
	}

	private void scoreAndRankClasses(Map.Entry<String, Map<String, String>> clsCmpWrds,
			RankScorerUnitOfWork unitOfWork, TreeMap<String, ClassRankAndWeight> rankedResults) {
		String clsCmpWrdsKey = clsCmpWrds.getKey();
		String clsNameCandidate = fileNamesExtractor.stripPackageName(clsCmpWrdsKey);
		// With stemming on, the stripped name is swapped for its stem, so all later comparisons
		// use the stem.
		if (unitOfWork.isUseStemWord() && unitOfWork.getSearchWordsStems().containsKey(clsNameCandidate)) {
			clsNameCandidate = unitOfWork.getSearchWordsStems().get(clsNameCandidate);
		}

		// Scores apply in priority order: a stack-trace score replaces the key-position score
		// whenever any frame classes were found, and the class body is scored only when the result
		// is still 0.
		float weight = assignKeyPositionWordScore(clsNameCandidate, unitOfWork);
		if (unitOfWork.getStackTraceClasses().size() > 0) {
			weight = assignStackTraceScore(clsNameCandidate, unitOfWork.getStackTraceClasses());
		}
		if (weight == 0) {
			// Class words are compared as map values when stemming is on and as map keys
			// otherwise; the HashSet drops duplicates.
			weight = assignClassBodyScore(clsNameCandidate, unitOfWork.getQueryTerms(), new HashSet<String>(
					unitOfWork.isUseStemWord() ? clsCmpWrds.getValue().values() : clsCmpWrds.getValue().keySet()));
		}
		rankedResults.put(clsCmpWrdsKey, new ClassRankAndWeight(weight));
	}

	/**
	 * Checks the summary slots in order, so a name matching several gets the score of the
	 * earliest; empty slots match only an empty name.
	 */
	protected float assignKeyPositionWordScore(String clsNameCandidate, RankScorerUnitOfWork unitOfWork) {
		if (clsNameCandidate.equals(unitOfWork.getSummaryFileNames()[0])) {
			return kpScoreFirst;
		} else if (clsNameCandidate.equals(unitOfWork.getSummaryFileNames()[1])) {
			return kpScoreSecond;
		} else if (clsNameCandidate.equals(unitOfWork.getSummaryFileNames()[2])) {
			return kpScorePenUlt;
		} else if (clsNameCandidate.equals(unitOfWork.getSummaryFileNames()[3])) {
			return kpScoreLast;
		} else {
			return 0;
		}
	}

	/**
	 * Only the first four distinct frame classes earn a score; any later one gives 0.
	 */
	protected float assignStackTraceScore(String clsNameCandidate, List<String> stackTraceClasses) {
		if (stackTraceClasses.size() > 0 && stackTraceClasses.get(0).equals(clsNameCandidate)) {
			return stScore1;
		} else if (stackTraceClasses.size() > 1 && stackTraceClasses.get(1).equals(clsNameCandidate)) {
			return stScore2;
		} else if (stackTraceClasses.size() > 2 && stackTraceClasses.get(2).equals(clsNameCandidate)) {
			return stScore3;
		} else if (stackTraceClasses.size() > 3 && stackTraceClasses.get(3).equals(clsNameCandidate)) {
			return stScore4;
		} else {
			return 0;
		}

	}

	private float assignClassBodyScore(String clsNameCandidate, Collection<String> brQueryTerms,
			Collection<String> cmpStemWords) {
		AtomicFloat atomicWeight = new AtomicFloat(0);
		try {
			brQueryTerms.stream().forEach(queryTerm -> calculateScore(clsNameCandidate, cmpStemWords, atomicWeight, queryTerm));
		} catch (BreakException e) {
			// a direct match stops scoring the remaining query terms
		}
		return atomicWeight.floatValue();
	}

	/**
	 * On an exact match, adds ttScore1 and stops all remaining terms before counting class words
	 * for this term. Otherwise it adds ttScore2 when the term lies inside the name, and ttScore3
	 * for each class word containing it. With scores 1, 0.5, 0.1, name "parser", terms "pars" then
	 * "parser", and words {"parse","tree"}: 0.5 + 0.1, then 1 and stop, giving 1.6.
	 */
	private void calculateScore(String clsNameCandidate, Collection<String> cmpStemWords, AtomicFloat atomicWeight,
			String queryTerm) {
		if (clsNameCandidate.equals(queryTerm)) {// direct match
			atomicWeight.getAndAdd(ttScore1);
			throw new BreakException("queryTerm is a direct match with clsNameCandidate");
		} else if (clsNameCandidate.contains(queryTerm)) {// queryTerm is part of clsNameCandidate
			atomicWeight.getAndAdd(ttScore2);
		}
		cmpStemWords.stream().filter(clsWord -> clsWord.contains(queryTerm))
				.forEach(clsWord -> atomicWeight.getAndAdd(ttScore3));
	}

	protected void sortRankedResultsInDescendingOrder(List<Map.Entry<String, ClassRankAndWeight>> sortedList) {
		// Orders by weight, highest first. Equal weights compare as 0 and Collections.sort is
		// stable, so ties keep the TreeMap's alphabetical order.
		Collections.sort(sortedList, (entry, entry1) -> entry.getValue().getWeight().equals(entry1.getValue().getWeight())
				? 0 : entry.getValue().getWeight() > entry1.getValue().getWeight() ? -1 : 1);
	}

	protected void prepareRankPerClassAndCR(String issueKey, List<Map.Entry<String, ClassRankAndWeight>> sortedList,
			Map<String, Map<String, ClassRankAndWeight>> crClassRank) {
		// Ranks start at 0 for the highest weight and rise by one per entry, so equal weights
		// still get distinct ranks.
		AtomicInteger rank = new AtomicInteger(0);
		sortedList.stream().forEach(classScoreResult -> prepareRankCompareMap(issueKey, rank.getAndIncrement(),
				classScoreResult, crClassRank));
	}

	private void prepareRankCompareMap(String issueKey, int rank, Map.Entry<String, ClassRankAndWeight> classScoreResult,
			Map<String, Map<String, ClassRankAndWeight>> crClassRank) {
		// The per-issue map is created once; entries reuse the scored objects and set their rank
		// in place.
		if (!crClassRank.containsKey(issueKey)) {
			crClassRank.put(issueKey, new HashMap<String, ClassRankAndWeight>());
		}
		ClassRankAndWeight classRankAndWeight = classScoreResult.getValue();
		classRankAndWeight.setRank(rank);
		crClassRank.get(issueKey).put(classScoreResult.getKey(), classRankAndWeight);
	}

	/**
	 * Overwrites the score fields on this bean for each search; e.g. key-position scores
	 * "1,0.8,0.6,0.4" set kpScoreFirst to 1 and kpScoreLast to 0.4.
	 */
	private void initialize(Map<GalreZaPropertyKey, String> projectRunParams) {
		fileNamesExtractor.setProjectRunParams(projectRunParams);
		kpScores = galreZaConfig
				.getProperty(projectRunParams, GalreZaPropertyKey.KEY_POSITION_SCORES).split(",");
		stScores = galreZaConfig
				.getProperty(projectRunParams, GalreZaPropertyKey.STACK_TRACE_SCORES).split(",");
		ttScores = galreZaConfig.getProperty(projectRunParams, GalreZaPropertyKey.TERM_SCORES)
				.split(",");
		kpScoreFirst = Float.parseFloat(kpScores[0]);
		kpScoreSecond = Float.parseFloat(kpScores[1]);
		kpScorePenUlt = Float.parseFloat(kpScores[2]);
		kpScoreLast = Float.parseFloat(kpScores[3]);
		stScore1 = Float.parseFloat(stScores[0]);
		stScore2 = Float.parseFloat(stScores[1]);
		stScore3 = Float.parseFloat(stScores[2]);
		stScore4 = Float.parseFloat(stScores[3]);
		ttScore1 = Float.parseFloat(ttScores[0]);
		ttScore2 = Float.parseFloat(ttScores[1]);
		ttScore3 = Float.parseFloat(ttScores[2]);
	}

}
