/*
 * Holds the extension fields a client posts, with getters only. The test posts name,
 * extensionNumber and requestVoiceMailPassword and gets back displayName, number and
 * requestVoicemailPassword with the same values.
 */
package com.obroro.apphost.commons.entity;

/** An extension as a client sends it to the API. */
public class JExtension {

  private Long id;
  private String name;
  private String elementId;
  private String email;
  private String extensionNumber;
  private String password;
  private boolean requestVoiceMailPassword;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getElementId() {
    return elementId;
  }

  public String getEmail() {
    return email;
  }

  public String getExtensionNumber() {
    return extensionNumber;
  }

  public String getPassword() {
    return password;
  }

  public boolean isRequestVoiceMailPassword() {
    return requestVoiceMailPassword;
  }
}
