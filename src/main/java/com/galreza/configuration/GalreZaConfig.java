/*
 * Loads every project configuration row once at startup into a nested map of project name, then
 * version, then property key to value, and answers property lookups from that map alone. Lookups
 * fail with an exception when the project, the version or the key is missing. Alongside, it keeps
 * a list of "name version" display strings whose entries gain or lose status suffixes as indexing
 * moves between states. Rows saved to the repository later are seen only after refreshProperties
 * runs initProperties again.
 */
package com.galreza.configuration;

import com.galreza.domain.ProjectConfigData;
import com.galreza.repository.ProjectConfigDataRepository;
import com.galreza.utils.ProjectConfigDataJsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class computes and provides configuration properties required by GalreZa functionality.
 *
 */
@Component
public class GalreZaConfig {


    private static final String NO_CONFIGURATION_DATA = "No configuration data found for project: ";
    /**
     * Suffixes are appended to a "name version" entry and also serve as case labels in
     * updateProjectVersionsForUI, so a status must be passed with its leading space, exactly as
     * written here.
     */
    private static final String ERROR_PLEASE_RETRY = " ** ERROR PLEASE RETRY **";
    private static final String INDEXING_IN_PROGRESS = " ** INDEXING IN PROGRESS **";

    /**
     * Stays null until initProperties runs, so both lookup methods depend on that startup step
     * having completed.
     */
    private Map<String, Map<String, Map<GalreZaPropertyKey, String>>> projectConfigMap = null;

    private List<String> projectVersionList = null;

    @Autowired
    private ProjectConfigDataRepository configDataRepository;

    @Autowired
    private ProjectConfigDataJsonConverter configDataJsonConverter;


    @PostConstruct
    public void initProperties() {
        // Both collections are replaced rather than merged, so a row deleted from the repository
        // disappears on the next run.
        projectConfigMap = new HashMap<>();
        projectVersionList = new ArrayList<>();
        final List<ProjectConfigData> allConfig = configDataRepository.findAll();
        for (final ProjectConfigData projectConfigData : allConfig) {
            if (!projectConfigMap.containsKey(projectConfigData.getProjectName())) {
                projectConfigMap.put(projectConfigData.getProjectName(), new HashMap<>());
            }
            // If two rows share a name and version, the later row's properties overwrite the
            // earlier ones here, but the list below still gets one entry per row.
            projectConfigMap.get(projectConfigData.getProjectName()).put(projectConfigData.getProjectVersion(),
                    configDataJsonConverter.propertyValueMapFromString(projectConfigData.getPropertyValues()));

            // The entry has the form "name version", e.g. "core 1.2", and that is the string
            // updateProjectVersionsForUI and refreshProperties expect as projectNameVersion.
            projectVersionList.add(projectConfigData.getProjectName() + " " + projectConfigData.getProjectVersion());
        }
    }

    public String getProperty(final Map<GalreZaPropertyKey, String> runParams,
                              final GalreZaPropertyKey property) {
        return getProperty(runParams.get(GalreZaPropertyKey.PROJECT_NAME),
                           runParams.get(GalreZaPropertyKey.PROJECT_VERSION), property);
    }

    public String getProperty(final String projectName,
                              final String projectVersion,
                              final GalreZaPropertyKey property) {

        // A missing project or version raises IllegalStateException, meaning no data was created
        // yet; a missing key in a known version raises IllegalArgumentException instead.
        if (!projectConfigMap.containsKey(projectName)) {
            throw new IllegalStateException(NO_CONFIGURATION_DATA + projectName + ". Peform repository creation first.");
        }
        if (!projectConfigMap.get(projectName).keySet().contains(projectVersion)) {
            throw new IllegalStateException(NO_CONFIGURATION_DATA + projectName + ", version: " + projectVersion + ". Peform repository creation first.");
        }

        final Map<GalreZaPropertyKey, String> propertiesMap = projectConfigMap.get(projectName).get(projectVersion);
        if (!propertiesMap.containsKey(property)) {
            throw new IllegalArgumentException(NO_CONFIGURATION_DATA + projectName +
                                               ", version: " + projectVersion +
                                               ", property: " + property.getValue());
        }
        return propertiesMap.get(property);
    }

    public List<String> getProjectVersionsForUI() {
        // Returns the live list, so callers see later status changes and later rebuilds.
        return projectVersionList;
    }

    public void refreshProperties(final String projectNameVersion) {
        projectVersionList.remove(projectNameVersion);
        projectVersionList.remove(projectNameVersion + ERROR_PLEASE_RETRY);
        // initProperties swaps in a new list built only from repository rows, so every entry,
        // including status suffixes of other projects, comes back in its plain form.
        initProperties();
    }

    public void updateProjectVersionsForUI(final String projectNameVersion, final String indexStatus) {

        // A null status throws NullPointerException here, since a switch on a null String does.
        switch (indexStatus) {
            // Completion has no suffix of its own and restores the plain entry.
            case INDEXING_IN_PROGRESS:
                // Moves the entry from its plain or its error form into the in-progress form, e.g.
                // "core 1.2 ** ERROR PLEASE RETRY **" becomes "core 1.2 ** INDEXING IN PROGRESS
                // **"; the new entry is added even if neither form was present.
                if (!projectVersionList.remove(projectNameVersion)) {
                    projectVersionList.remove(projectNameVersion + ERROR_PLEASE_RETRY);
                }
                projectVersionList.add(projectNameVersion + INDEXING_IN_PROGRESS);
                break;
            case " ** INDEXING COMPLETED **":
                if (!projectVersionList.remove(projectNameVersion + INDEXING_IN_PROGRESS)) {
                    projectVersionList.remove(projectNameVersion + ERROR_PLEASE_RETRY);
                }
                projectVersionList.add(projectNameVersion);
                break;
            case ERROR_PLEASE_RETRY:
                // Moves a plain or in-progress entry to its error form; indexStatus equals
                // ERROR_PLEASE_RETRY on this branch.
                if (!projectVersionList.remove(projectNameVersion)) {
                    projectVersionList.remove(projectNameVersion + INDEXING_IN_PROGRESS);
                }
                projectVersionList.add(projectNameVersion + indexStatus);
                break;
            default:
                throw new IllegalArgumentException("Invalid index status " + indexStatus);

        }
    }
}
