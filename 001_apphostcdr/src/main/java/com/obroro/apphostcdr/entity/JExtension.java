/*
 * Maps a row of the extension table as a JPA entity whose id is never generated. The caller gives
 * the id in the constructor, so saving an id that already exists writes over that row instead of
 * adding one.
 */
package com.obroro.apphostcdr.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "extension")
public class JExtension {

  @Id
  private Long id;
  private String displayName;
  private String elementId;
  private String email;
  private String number;
  private String password;
  private boolean requestVoicemailPassword;

  /**
   * Left for JPA, which needs a no-argument constructor to build loaded rows.
   */
  protected JExtension() {
  }

  /**
   * The only public way to create one; every other field starts null or false.
   */
  public JExtension(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getElementId() {
    return elementId;
  }

  public void setElementId(String elementId) {
    this.elementId = elementId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean isRequestVoicemailPassword() {
    return requestVoicemailPassword;
  }

  public void setRequestVoicemailPassword(boolean requestVoicemailPassword) {
    this.requestVoicemailPassword = requestVoicemailPassword;
  }
}
