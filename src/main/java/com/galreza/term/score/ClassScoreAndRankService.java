package com.galreza.term.score;

import com.galreza.term.score.domain.ClassRankAndWeight;
import com.galreza.term.score.lexical.ClassScoreAndRankServiceRunParams;

import java.util.Map;

/**
 * Scores and ranks the classes of a project for a bug report: issue key to class name to its rank
 * and weight.
 */
public interface ClassScoreAndRankService {

	Map<String, Map<String, ClassRankAndWeight>> performSearch(ClassScoreAndRankServiceRunParams runParams);
}
