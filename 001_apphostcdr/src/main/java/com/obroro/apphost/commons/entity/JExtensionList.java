package com.obroro.apphost.commons.entity;

import java.util.List;

/** The body of a request that saves several extensions. */
public class JExtensionList {

  private List<JExtension> extensions;

  public List<JExtension> getExtensions() {
    return extensions;
  }
}
