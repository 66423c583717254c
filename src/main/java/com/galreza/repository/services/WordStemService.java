/*
 * Maps each given word to its stem for one language chosen for the whole list. The words are
 * joined and passed to the inherited language detector. A German result sends every word through
 * the German analyzer with GermanStemFilter; any other result uses the English analyzer with
 * PorterStemFilter.
 */
package com.galreza.repository.services;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.de.GermanStemFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.tika.language.detect.LanguageResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WordStemService extends AbstractFileTermExtractor {

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * This method is responsible for finding the Word Stem for the provided words.
     * 
     * @param componentWords words to stem
     * @return map of word to its stem
     * @throws IOException
     */
    public Map<String, String> wordsToRoot(final List<String> componentWords) throws IOException {

        final String sentence = String.join(", ", componentWords);

        // The comma separators are swapped for spaces, so detection sees the words as plain
        // space-separated text, e.g. ["running", "jobs"] is checked as "running jobs".
        final LanguageResult langResult = langDetector.detect(sentence.replace(", ", " "));
        log.debug("The word stemmer language detected is {}", langResult.getLanguage());

        final Map<String, String> wordStem = new HashMap<>();
        // One detected language decides for every word, so English words in a list detected as
        // German are stemmed by the German filter.
        if (langResult.getLanguage().equals("de")) {
            for (final String token : componentWords) {
                performGermanStemming(wordStem, token);
            }

            return wordStem;
        }

        // Duplicate input words end up as a single map entry.
        for (final String token : componentWords) {
            performEnglishStemming(wordStem, token);
        }

        return wordStem;
    }

    private void performEnglishStemming(final Map<String, String> wordStem, final String token) throws IOException {
        final TokenStream stream = analyzerEN.tokenStream("contents", new StringReader(token));
        final PorterStemFilter filter = new PorterStemFilter(stream);
        final CharTermAttribute termAtt = filter.addAttribute(CharTermAttribute.class);

        // Only the first token the analyzer yields for the word is kept; a word for which it
        // yields no token gets no entry in the map.
        if (filter.incrementToken()) {
            wordStem.put(token, termAtt.toString());
        }

        filter.end();
        filter.close();
        stream.end();
        stream.close();
    }

    private void performGermanStemming(final Map<String, String> wordStem, final String token) throws IOException {
        final TokenStream stream = analyzerDE.tokenStream("contents", new StringReader(token));
        final GermanStemFilter germanFilter = new GermanStemFilter(stream);
        final CharTermAttribute termAtt = germanFilter.addAttribute(CharTermAttribute.class);

        if (germanFilter.incrementToken()) {
            wordStem.put(token, termAtt.toString());
        }

        germanFilter.end();
        germanFilter.close();
        stream.end();
        stream.close();
    }

}
