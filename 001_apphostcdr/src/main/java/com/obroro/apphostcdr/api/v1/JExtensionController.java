/*
 * Exposes extension records over HTTP. The GET handler reads a page of stored extensions through
 * JExtensionService. The POST handler converts each incoming commons JExtension into the local
 * persistence entity and stores it through the same service. Both handlers turn any exception into
 * a 500 response whose body is the exception message.
 */
package com.obroro.apphostcdr.api.v1;

import com.obroro.apphost.commons.entity.JExtension;
import com.obroro.apphost.commons.entity.JExtensionList;
import com.obroro.apphostcdr.service.JExtensionService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class JExtensionController {

  @Autowired
  private JExtensionService extensionService;
  
  @GetMapping("/extensions")
  public ResponseEntity getExtensions(@RequestParam(required = true, value = "page") int page, @RequestParam(required = true, value = "pageSize") int pageSize) {
    try {
      Sort sort = Sort.by(Sort.Order.by("id").with(Sort.Direction.fromString("ASC")));
      Pageable pageable = PageRequest.of(page, pageSize, sort);
      return ResponseEntity.status(HttpStatus.OK).body(extensionService.findAll(pageable));
    } catch (Exception ex) {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ex.getMessage());
    }
  }

  @PostMapping("/extensions")
  public ResponseEntity postExtensions(@RequestBody JExtensionList extensionList) {
    try {
      // A null extension list makes the forEach in saveAll throw, which also ends as a 500.
      return ResponseEntity.status(HttpStatus.OK).body(saveAll(extensionList.getExtensions()));
    } catch (Exception ex) {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ex.getMessage());
    }
  }

  /**
   * Maps name to displayName and extensionNumber to number and keeps the caller's id; items are
   * saved one at a time, so an exception partway through comes after the earlier items were
   * already passed to save.
   */
  private Iterable<com.obroro.apphostcdr.entity.JExtension> saveAll(List<JExtension> extensionList) {
    List<com.obroro.apphostcdr.entity.JExtension> savedExtensions = new ArrayList<com.obroro.apphostcdr.entity.JExtension>();
    extensionList.forEach(extension -> {
      com.obroro.apphostcdr.entity.JExtension aux = new com.obroro.apphostcdr.entity.JExtension(extension.getId());
      aux.setDisplayName(extension.getName());
      aux.setElementId(extension.getElementId());
      aux.setEmail(extension.getEmail());
      aux.setNumber(extension.getExtensionNumber());
      aux.setPassword(extension.getPassword());
      aux.setRequestVoicemailPassword(extension.isRequestVoiceMailPassword());
      // The instance returned by save is the one collected, since it may differ from the object
      // passed in.
      aux = extensionService.save(aux);
      savedExtensions.add(aux);
    });
    return savedExtensions;
  }
}
