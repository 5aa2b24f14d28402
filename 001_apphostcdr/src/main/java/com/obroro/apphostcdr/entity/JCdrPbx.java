/*
 * Maps one row of cdr_pbx as a JPA entity. Each row is a call record with source, destination,
 * start time, type, duration and transfer extension, and its start time is a Joda DateTime stored
 * through JodaDateTimeJavaType.
 */
package com.obroro.apphostcdr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.JavaTypeRegistration;
import org.joda.time.DateTime;

@Entity
@Table(name = "cdr_pbx")
@JavaTypeRegistration(javaType = DateTime.class, descriptorClass = JodaDateTimeJavaType.class)
public class JCdrPbx {

  /**
   * The database fills the id on insert through its identity column. There is no setter, so a new
   * record has a null id until it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "cdr_src")
  private String src;
  @Column(name = "cdr_dst")
  private String dst;
  @Column(name = "cdr_date")
  private DateTime dateTime;
  /**
   * The repository test writes 0 for outgoing calls and 1 for incoming calls.
   */
  @Column(name = "cdr_type")
  private Integer type;
  @Column(name = "cdr_duration")
  private Integer duration;
  /**
   * Null when the call was not transferred. In the originated test, the record whose src equals
   * this value and whose duration matches is followed as a transfer.
   */
  @Column(name = "cdr_transfer_extension")
  private String transferExtension;

  public Long getId() {
    return id;
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getDst() {
    return dst;
  }

  public void setDst(String dst) {
    this.dst = dst;
  }

  public DateTime getDateTime() {
    return dateTime;
  }

  public void setDateTime(DateTime dateTime) {
    this.dateTime = dateTime;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Integer getDuration() {
    return duration;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public String getTransferExtension() {
    return transferExtension;
  }

  public void setTransferExtension(String transferExtension) {
    this.transferExtension = transferExtension;
  }
}
