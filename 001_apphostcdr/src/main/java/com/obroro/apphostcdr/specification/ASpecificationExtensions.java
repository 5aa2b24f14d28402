package com.obroro.apphostcdr.specification;

import com.obroro.apphostcdr.entity.JExtension;
import com.obroro.apphostcdr.entity.JExtension_;

import org.springframework.data.jpa.domain.Specification;

public abstract class ASpecificationExtensions {

  // Matches extensions whose email does not end with the given suffix
  public static Specification<JExtension> byEmailNotLike(String email) {
    return (root, cq, cb) -> cb.notLike(root.get(JExtension_.email), "%" + email);
  }
}
