package com.galreza.repository.services;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageDetector;
import org.apache.tika.language.detect.LanguageResult;

/**
 * Base of the term extraction services: splits text into lower-case words without stop words and
 * holds the language detector and the English and German analyzers. The analyzers do not stem;
 * the stemming filters are added by their users.
 */
public abstract class AbstractFileTermExtractor {

	/**
	 * One detector with its models loaded serves every service. Detection keeps the text between
	 * addText and detect, so one call at a time is let through.
	 */
	protected static final LanguageDetector langDetector = new OptimaizeLangDetector() {
		@Override
		public synchronized LanguageResult detect(CharSequence text) {
			return super.detect(text);
		}
	}.loadModels();

	protected final Analyzer analyzerEN = new StandardAnalyzer(Version.LUCENE_36);

	protected final Analyzer analyzerDE = new StandardAnalyzer(Version.LUCENE_36, GermanAnalyzer.getDefaultStopSet());

	protected List<String> tokenizeWords(String text) throws IOException {
		List<String> words = new ArrayList<>();
		TokenStream stream = analyzerEN.tokenStream("contents", new StringReader(text));
		CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
		stream.reset();
		while (stream.incrementToken()) {
			words.add(termAtt.toString());
		}
		stream.end();
		stream.close();
		return words;
	}
}
