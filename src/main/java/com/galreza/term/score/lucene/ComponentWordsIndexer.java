/*
 * Builds a Lucene 3.6 index with one document per class, holding the class name and its component
 * words, and raises boosts where those names or words match given concept terms. The setters for
 * comments and stemming must be called before createIndexWriter, because both flags choose the
 * index directory. setClassCompWords must be called before performDataIndexing.
 * performDataIndexing feeds each class entry to createDocumentsForIndex, merges and closes the
 * writer, then closes the analyzer and directory, so each indexing run needs a fresh
 * createIndexWriter call. The searcher builds the same directory path, so the two must stay in
 * step.
 */
package com.galreza.term.score.lucene;

import com.galreza.configuration.GalreZaPropertyKey;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ComponentWordsIndexer {
	
	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

	private IndexWriter indexWriter;
	private boolean isIncludeComments = false;
	private boolean isUseStemWord = false;

	private FSDirectory fsDirectory;
    private StandardAnalyzer standardAnalyzer;
    
    private Map<String, Map<String, String>> classCompWords;
	
	public void createIndexWriter(
			Map<GalreZaPropertyKey, String> projectRunParams
			) throws IOException
	{
		try{
			// The flags are read here, so setting them after this call does not move an index
			// already opened.
			this.fsDirectory = FSDirectory.open(this.composeFSDirectoryName(projectRunParams));
			
	        this.standardAnalyzer = new StandardAnalyzer(Version.LUCENE_36);
	        
	        // CREATE mode replaces any index already in this directory, and only the newest commit
	        // is kept on disk.
	        IndexDeletionPolicy deletionPolicy = new KeepOnlyLastCommitDeletionPolicy();
	        IndexWriterConfig iwConf = new IndexWriterConfig(Version.LUCENE_36, this.standardAnalyzer)
	        		.setOpenMode(IndexWriterConfig.OpenMode.CREATE)
	        		.setIndexDeletionPolicy(deletionPolicy);
	        // The cast relies on the config's default merge policy being a TieredMergePolicy.
	        TieredMergePolicy mp = (TieredMergePolicy) iwConf.getMergePolicy();
	        mp.setUseCompoundFile(true);
	        iwConf.setMergePolicy(mp);
	        
	        this.indexWriter = new IndexWriter(this.fsDirectory, iwConf);
	        
	        mp.close();
		}catch(IOException ie){
			this.log.error("Unable to create index writer due to error: "+ie.getLocalizedMessage()
					+ "\n  for project: "+projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME)+
					" version: "+projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION)
					, ie
					);
			// The error is logged with the project name and version, then rethrown unchanged to
			// the caller.
			throw ie;
		}
		
	}//End of createIndexWriter method
	
    /**
     * Closes only the analyzer and directory; the writer is closed separately in
     * performDataIndexing.
     */
    private void closeAll(){
        if( this.standardAnalyzer != null ) this.standardAnalyzer.close();
        if( this.fsDirectory != null ) this.fsDirectory.close();
    }//End of closeAll method


	public void performDataIndexing(List<String> conceptList){
		try{
			//Map.Entry + StringBuilder + define member variables + Lucene 3.x + functional interface
			this.classCompWords.entrySet().stream()
				 				.forEach(clsCmpWrds -> this.createDocumentsForIndex(conceptList,clsCmpWrds));
			// Merges all segments into one and waits for the merge to finish before the writer is
			// closed.
			this.indexWriter.forceMerge(1,true);
	        this.indexWriter.close();
		}catch(IOException e){
			this.log.error("Unable to perform data indexing due to error: "+e.getLocalizedMessage());
			// Wraps the checked IOException in an unchecked exception, because the stream lambda
			// and the caller take no checked exceptions.
			throw Throwables.propagate(e);
		}finally{
            // Runs on success and failure, so a new createIndexWriter call is needed before
            // indexing again. Closing the writer again after a normal close does nothing; after a
            // failure it releases the index's write lock.
            IOUtils.closeQuietly(this.indexWriter);
            this.closeAll();
        }
	}//End of performDataIndexing method


	//Map.Entry + StringBuilder + define member variables + Lucene 3.x
	private void createDocumentsForIndex(
			List<String> conceptList, 
			Map.Entry<String, Map<String, String>> clsCmpWrds
			){
		try {
			String klazz = clsCmpWrds.getKey();
			// With stemming on, the map's values (stems) are indexed; otherwise its keys are
			// indexed. The HashSet drops duplicates, so two keys with the same stem give one word,
			// and the order of words in the field is not fixed.
			Collection<String> hwList = new HashSet<String>((this.isUseStemWord) ? clsCmpWrds.getValue().values() : clsCmpWrds.getValue().keySet());
			this.log.debug("Class="+klazz+", Hard words to index="+hwList);
			// The class name is stored so the searcher can read it back from each hit.
			Field klazzField = new Field("klazz",klazz, Field.Store.YES ,Field.Index.ANALYZED);
			Document doc = new Document();
			doc.add(klazzField);
			//add boost value for highly ranked class containing TopN rank terms...
			for(String conceptTerm:conceptList ){
				// Each concept term found in the lower-cased class name adds 2.0 to the default
				// boost of 1.0. For example, "OrderService" with concepts [order, service] gets
				// 5.0. Concept terms are not lower-cased, so an upper-case term never matches.
				if (klazz.toLowerCase().contains(conceptTerm) ) doc.setBoost(doc.getBoost()+2.0f);
			}
			String hw = StringUtils.collectionToDelimitedString(hwList, " ");
			// The words are joined by spaces into one analyzed field with term vectors, and this
			// is the field the searcher queries.
			Field hwField = new Field("hw", hw, Field.Store.YES ,Field.Index.ANALYZED,Field.TermVector.YES);
			//add boost value for related class containing TopN rank terms... NB apply in class or Hard Word... 
			for(String hwElem:hwList ){
				// Each distinct word equal to a concept term adds 1.0. For example, words {order,
				// item, price} with concepts [order, price] give 3.0.
				if (conceptList.contains(hwElem) ) hwField.setBoost(hwField.getBoost()+1.0f);
			}
			// Logs only when either boost rose above the default 1.0.
			if (doc.getBoost() > 1.0f || hwField.getBoost() > 1.0f)
				this.log.debug("doc.getBoost="+doc.getBoost()+", hwField.getBoost="+hwField.getBoost());
			doc.add(hwField);
			this.indexWriter.addDocument(doc);
		} catch (IOException e) {
			this.log.error("Unable to create document for indexing due to error: "+e.getLocalizedMessage());
			throw Throwables.propagate(e);
		}
	}//End of createDocumentsForIndex method 
	
	public void setIncludeComments(boolean isIncludeComments){
		this.isIncludeComments = isIncludeComments;
	}
	
	public void setUseStemWord(boolean isUseStemWord){
		this.isUseStemWord = isUseStemWord;
	}

	/**
	 * Name and version are joined with no separator. For example, "foo", "1.0", no comments and
	 * stemming give ../projects/databases/vsm/indexdir/foo1.0/false_true/.
	 */
	private File composeFSDirectoryName(Map<GalreZaPropertyKey, String> projectRunParams) throws IOException{
		return new File(
				new StringBuilder("../projects/databases/vsm/indexdir/")
										.append(projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME))
										.append(projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION))
										.append("/")
										.append(this.isIncludeComments)
										.append("_")
										.append(this.isUseStemWord)
										.append("/")
										.toString()
								);
                                
	}//End of composeFSDirectoryName method

	public void setClassCompWords(Map<String, Map<String, String>> classCompWords) {
		this.classCompWords = classCompWords;
	}

}//End of the Class
