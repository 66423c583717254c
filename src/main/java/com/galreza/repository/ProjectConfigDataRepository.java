/*
 * Stores settings rows and finds them either by project name and version or by project name alone.
 */
package com.galreza.repository;

import com.galreza.domain.ProjectConfigData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectConfigDataRepository extends JpaRepository<ProjectConfigData, Long> {

	/**
	 * The query is derived from the method name; it returns null when no row matches and expects
	 * at most one row per name and version.
	 */
	ProjectConfigData findByProjectNameAndProjectVersion(String projectName, String projectVersion);

	/**
	 * The project's settings rows, the latest first.
	 */
	@Query("select p from ProjectConfigData p where p.projectName = :projectName order by p.lastUpdated desc, p.id desc")
	List<ProjectConfigData> fetchCurrentConfig(@Param("projectName") String projectName);
}
