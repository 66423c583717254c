/*
 * Runs one query against the index written by ComponentWordsIndexer and returns each hit as
 * "className:score". performSearch builds the same directory path from the unit of work's project
 * name, version and flags. It then opens a searcher there and joins the query terms with spaces.
 * prepareQuery turns that text into a fuzzy, prefix-wildcard or parsed query on the "hw" field.
 * The directory and searcher are opened fresh on every call and closed in finally.
 */
package com.galreza.term.score.lucene;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.term.score.lexical.RankScorerUnitOfWork;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ComponentWordsSearcher {
	
	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
	
	public List<String> performSearch(String queryType, RankScorerUnitOfWork unitOfWork){
		List<String> foundDocuments = new ArrayList<String>();
		FSDirectory  fsDirectory = null ;    		
		IndexSearcher indexSearcher = null;
		try{
			fsDirectory  = FSDirectory.open(this.composeFSDirectoryName(unitOfWork));
            // Opens the index that must already have been written at the path matching these
            // flags.
            indexSearcher = new IndexSearcher(IndexReader.open(fsDirectory));
            Query query = this.prepareQuery(
            									QueryType.fromSelection(queryType)
            									, StringUtils.collectionToDelimitedString(unitOfWork.getQueryTerms(), " ")
            								);
            // Returns at most 9999 hits, highest score first.
            TopDocs topDocs = indexSearcher.search(query,9999);
            for(ScoreDoc scoreDoc : topDocs.scoreDocs) {
                // Reads the stored class name of each hit, giving entries such as
                // "OrderService:0.84".
                foundDocuments.add(indexSearcher.doc(scoreDoc.doc).getFieldable("klazz").stringValue()+":"+scoreDoc.score);
            }
            return foundDocuments;
		}catch(Exception e){
			this.log.error("Unable to perform vsm search due to error: "+e.getLocalizedMessage(), e);
			throw Throwables.propagate(e);
		}finally{
			this.closeResources(fsDirectory, indexSearcher);
		}
	}//End of performSearch method
	
	
    private void closeResources(FSDirectory fsDirectory, IndexSearcher indexSearcher){
        try {
            if ( indexSearcher != null ) {
                // The reader was opened here and passed to the searcher, so it is closed
                // explicitly after the searcher.
                indexSearcher.close();
                indexSearcher.getIndexReader().close();
                indexSearcher = null;
            }
        } catch (IOException e) {
        	this.log.error("Unable to close index due to error: "+e.getLocalizedMessage(),e);
        }
        // The directory is closed even when closing the searcher or reader failed, because that
        // IOException is caught above.
        if ( fsDirectory != null ) {
        	fsDirectory.close();
        	fsDirectory = null;
        }
    }//End of closeResources method
    
    
    private File composeFSDirectoryName(RankScorerUnitOfWork unitOfWork) throws IOException{
		return new File(
				new StringBuilder("../projects/databases/vsm/indexdir/")
										.append(unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_NAME))
										.append(unitOfWork.getProjectRunParams().get(GalreZaPropertyKey.PROJECT_VERSION))
										.append("/")
										.append(unitOfWork.isIncludeComments())
										.append("_")
										.append(unitOfWork.isUseStemWord())
										.append("/")
										.toString()
								);
                                
	}//End of composeFSDirectoryName method
    
    
    
    /**
     * A null queryType makes the toString call throw, and that exception is rethrown unchecked
     * from the catch.
     */
    private Query prepareQuery(QueryType queryType,String queryText){
        Query query = null;
        try{
        	this.log.debug("Query type: "+queryType.toString());
        	switch(queryType){
        		case FUZZY:
	        		// FUZZY uses the whole joined text, unanalyzed, as a single term, so text with
	        		// several words is compared as one term against the indexed tokens.
	        		query = new FuzzyQuery( 
		        								new Term("hw", queryText)
		        							);
        		break;
        		case WILD_CARD:
        			// WILD_CARD appends "*", so the whole unanalyzed text acts as a prefix of a
        			// single indexed term.
        			query = new WildcardQuery( 
        								new Term("hw",new StringBuilder(queryText).append("*")
        											.toString())
        								);
        		break;
        		case PARSER:
        			// PARSER runs the text through the same StandardAnalyzer used at index time,
        			// splitting it into terms matched in the "hw" field.
        			QueryParser queryParser = new QueryParser(Version.LUCENE_36 , "hw", new StandardAnalyzer(Version.LUCENE_36) );
        			query = queryParser.parse( queryText );
        		break;
        	}//End of switch statement block
        	
            return query;
        }catch(Exception e ){
        	this.log.error("Unable to prepare vsm query due to error: "+e.getLocalizedMessage(), e);
            throw Throwables.propagate(e);
        }
    }//End of prepareQuery method

    
    public static enum QueryType{
    	FUZZY("FuzzyQuery"),
    	WILD_CARD("WildCard"),
    	PARSER("QueryParser");
    	
		/**
		 * The exact text a caller passes to select this query type.
		 */
		public final String queryType;
    	
		QueryType(String queryType) {
			this.queryType = queryType;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "WildCard" gives WILD_CARD, while any other
		 * text, including null, gives null.
		 */
		public static QueryType fromSelection(String queryType) {
	        for ( QueryType qt : QueryType.values() ) {
	            if ( qt.queryType.equals(queryType) ) return qt;
	        }
	        return null;
	    }
    	
    }//End of QueryType enumeration...
	   	
	
}//End of the Class
