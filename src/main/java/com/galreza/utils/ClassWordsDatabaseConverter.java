/*
 * Stores a nested String-keyed map of maps as pretty-printed JSON in a UTF-8 text file and reads
 * it back. Writing copies the map into the classCompWords field, serializes that field with the
 * shared ObjectMapper and writes it under a directory built from the run parameters. Loading
 * builds the same path, reads and deserializes the file, and stores the result in the same field.
 * A boolean picks one of two fixed file names on both paths, so a reader must pass the flag and
 * run parameters the writer used. I/O and JSON failures are logged and rethrown unchecked.
 */
package com.galreza.utils;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.SourceCodeFileDataRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClassWordsDatabaseConverter implements SourceCodeFileDataRepository {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());
    NumberFormat formatter = new DecimalFormat("#0.000");

    @JsonSerialize(contentUsing = MapSerializer.class)
    @JsonDeserialize(contentUsing = MapDeserializer.class)
    private Map<String, Map<String, String>> classCompWords;

    /**
     * One mapper serves both directions; it is created in the constructor and never reconfigured.
     */
    private ObjectMapper mapper;

    public ClassWordsDatabaseConverter() {
        mapper = new ObjectMapper();
    }

    public void classCompWordsToTextFile(Map<String, Map<String, String>> classCompWords, boolean writeComments, Map<GalreZaPropertyKey, String> runParams) {

        try {
            // Shallow copy: the outer map is new but the inner maps are still the caller's. A null
            // argument fails here with a NullPointerException, which the catch below logs and
            // rethrows.
            this.classCompWords = new HashMap<>(classCompWords);

            this.writeToOutputFile(convertClassWordsMapToJson(),
                    writeComments ? "ClassCompWordsStemsWithComments.txt" : "ClassCompWordsWithStems.txt",
                    runParams);

        } catch (Exception e) {
            log.error("Unable to map component words to json string due to error: " + e.getLocalizedMessage(), e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, such as a JsonProcessingException from serialization or an IOException from
            // writing, in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private String convertClassWordsMapToJson()
            throws JsonProcessingException {
        // Serializes whatever the field holds at call time, so it must run after the field has
        // been assigned.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(classCompWords);
    }

    /**
     * Replaces the classCompWords field with the map just read. The field always holds whichever
     * map was last written or read; calls are taken one at a time, so each returns its own map.
     */
    @Override
    public synchronized Map<String, Map<String, String>> loadClassCompWordsFromTextFile(boolean withComments, Map<GalreZaPropertyKey, String> runParams) {
        // The project directory and the chosen file name are joined here, so readLines receives
        // the full path.
        classCompWords = this.readLines(getFileLocation(runParams)
                    + (withComments ? "ClassCompWordsStemsWithComments.txt" : "ClassCompWordsWithStems.txt"));
        return classCompWords;
    }

    private Map<String, Map<String, String>> readLines(String fileName) {
        Map<String, Map<String, String>> classComponentWords = null;
        try {
            TypeReference<Map<String, Map<String, String>>> typeRef
                    = new TypeReference<Map<String, Map<String, String>>>() {
                    };
            // The anonymous TypeReference keeps the nested generic type, so inner objects come
            // back as String-to-String maps; a file holding only the JSON literal null yields a
            // null map.
            classComponentWords = mapper.readValue(this.readFromOutputFile(fileName), typeRef);
        } catch (IOException e) {
            log.error("Unable to map component words from json string due to error: " + e.getLocalizedMessage(), e);
            throw Throwables.propagate(e);
        }
        return classComponentWords;
    }

    private void writeToOutputFile(String outputLines, String newFileName, Map<GalreZaPropertyKey, String> runParams) throws IOException {
        // Overwrites any existing file at that path; FileUtils also creates missing parent
        // directories.
        FileUtils.writeStringToFile(new File(getFileLocation(runParams) + newFileName), outputLines, "UTF-8");
    }

    private String readFromOutputFile(String newFileName) throws IOException {
        // Despite the parameter name, the argument is the full path, already prefixed by the
        // caller.
        return FileUtils.readFileToString(new File(newFileName), "UTF-8");
    }

    private String getFileLocation(Map<GalreZaPropertyKey, String> projectRunParams) {
        // Name and version are appended with no separator, so name proj and version 1.0 give
        // ../projects/databases/vsm/datadir/proj1.0/. An absent key appends the text null. The
        // path is relative to the process working directory.
        return new StringBuilder("../projects/databases/vsm/datadir/").append(projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME)).append(projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION)).append("/").toString();
    }

}
