/*
 * Replaces lexical scoring with results from the component-words searcher, then reuses the
 * parent's descending sort and 0-based ranking. Each result string carries a class name and a
 * score separated by a colon.
 */
package com.galreza.term.score.lexical;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.term.score.domain.ClassRankAndWeight;
import com.galreza.term.score.lucene.ComponentWordsSearcher;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("VSMClassRankScorer")
public class VSMClassRankScorer extends LexicalClassRankScorer {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	@Autowired
	ComponentWordsSearcher wordsSearcher;

	@Override
	protected void searchForRelevantClasses(RankScorerUnitOfWork unitOfWork,
			Map<String, Map<String, ClassRankAndWeight>> crClassRank) {
		TreeMap<String, ClassRankAndWeight> rankedResults = new TreeMap<String, ClassRankAndWeight>();
		try {
			// Any failure in the search or the ranking is logged here instead of thrown, which can
			// leave crClassRank empty, so performSearch then returns an empty map.
			List<String> topDocs = wordsSearcher.performSearch("QueryParser", unitOfWork);
			topDocs.stream().forEach(scoredDoc -> rankScoredClasses(scoredDoc, unitOfWork, rankedResults));
			List<Map.Entry<String, ClassRankAndWeight>> sortedList = new Vector<Map.Entry<String, ClassRankAndWeight>>(
					rankedResults.entrySet());
			sortRankedResultsInDescendingOrder(sortedList);
			prepareRankPerClassAndCR(unitOfWork.getIssueKey(), sortedList, crClassRank);
		} catch (Exception e) {
			log.error("Unable to search due to error: " + e.getLocalizedMessage() + "\n  for project: "
					+ unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_NAME) + " version: "
					+ unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_VERSION), e);
		}
	}

	private void rankScoredClasses(String scoredDoc, RankScorerUnitOfWork unitOfWork,
			TreeMap<String, ClassRankAndWeight> rankedResults) {
		try {
			// E.g. "com.foo.Parser:1.25" gives the key "com.foo.Parser" and weight 1.25. A
			// malformed entry is logged and skipped, and a repeated name keeps the last weight.
			String[] doc = scoredDoc.split(":");
			rankedResults.put(doc[0], new ClassRankAndWeight(Float.valueOf(doc[1])));
		} catch (Exception e) {
			log.error("Unable to rank scored class due to error: " + e.getLocalizedMessage() + "\n  for project: "
					+ unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_NAME) + " version: "
					+ unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_VERSION), e);
		}
	}

}
