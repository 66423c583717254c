/*
 * Stores change requests and finds those of one issue key, newest first by generated id, so the
 * first element is the latest request.
 */
package com.galreza.repository;

import com.galreza.domain.ChangeRequestData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ChangeRequestDataRepository extends JpaRepository<ChangeRequestData, Long> {

	/**
	 * The change requests of an issue, the latest first.
	 */
	@Query("select c from ChangeRequestData c where c.issueKey = :issueKey order by c.id desc")
	List<ChangeRequestData> findByIssueKey(@Param("issueKey") String issueKey);
}
