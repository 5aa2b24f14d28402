/*
 * Starts the Spring Boot application, which scans com.obroro.apphostcdr and its subpackages for
 * components.
 */
package com.obroro.apphostcdr;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApphostcdrApplication {

  public static void main(String[] args) {
    SpringApplication.run(ApphostcdrApplication.class, args);
  }
}
