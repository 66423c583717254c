/*
 * Stores suggested files and looks one up by project name, version and file name.
 */
package com.galreza.repository;

import com.galreza.domain.FileData;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FileDataRepository extends JpaRepository<FileData, Integer> {

	/**
	 * Returns null when no row matches; the single-result return expects at most one row per key.
	 */
	@Query("select f from FileData f where f.projectName = :projectName and f.projectVersion = :projectVersion and f.fileName = :fileName")
	FileData findByBusinessKey(@Param("projectName") String projectName, @Param("projectVersion") String projectVersion,
			@Param("fileName") String fileName);
}
