/*
 * Spring Data repository of extension rows keyed by their Long id, with CRUD, paging and
 * Specification queries.
 */
package com.obroro.apphostcdr.repository;

import com.obroro.apphostcdr.entity.JExtension;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface IExtensionRepository extends JpaRepository<JExtension, Long>, JpaSpecificationExecutor<JExtension> {
}
