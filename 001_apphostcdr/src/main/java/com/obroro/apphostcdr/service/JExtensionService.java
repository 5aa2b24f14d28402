/*
 * Reads and saves extension entities through IExtensionRepository, narrowing reads with JPA
 * criteria specifications.
 */
package com.obroro.apphostcdr.service;

import com.obroro.apphostcdr.entity.JExtension;
import com.obroro.apphostcdr.entity.JExtension_;
import com.obroro.apphostcdr.repository.IExtensionRepository;
import com.obroro.apphostcdr.specification.ASpecificationExtensions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class JExtensionService {

  @Autowired
  private IExtensionRepository extensionRepository;
  
  public Page<JExtension> findAll(Pageable pageable) {
    // In SQL, NOT LIKE on a null email is not true, so extensions without an email are left out
    // along with those ending in "@hotel.com.br".
    Specification<JExtension> spec = ASpecificationExtensions.byEmailNotLike("@hotel.com.br");
    return extensionRepository.findAll(spec, pageable);
  }
  
  public Iterable<JExtension> findAllWithEmail() {
    // Unlike findAll, this is unpaged and has no filter other than requiring a non-null email.
    return extensionRepository.findAll((root, cq, cb) -> cb.isNotNull(root.get(JExtension_.email)));
  }
  
  public JExtension save(JExtension extension) {
    return extensionRepository.save(extension);
  }
}
