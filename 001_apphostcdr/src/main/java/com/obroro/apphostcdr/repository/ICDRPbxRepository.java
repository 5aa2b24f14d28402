/*
 * Reads call detail records. Two native recursive queries find calls that match a number near a
 * given time, then add the records reached through transfers. Two JPQL queries page through
 * records after a given id or timestamp.
 */
package com.obroro.apphostcdr.repository;

import com.obroro.apphostcdr.entity.JCdrPbx;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Both recursive queries match the number as a suffix and use an uneven time window: for 12:00:00,
 * originated calls (type 0) match 11:59:50 to 12:00:05, and received calls (type 1) match 11:59:50
 * to 12:00:25; UNION drops duplicate rows, so recursion stops once no new rows appear.
 */
public interface ICDRPbxRepository extends JpaRepository<JCdrPbx, Object>{

  // Recursively follows transfers from the matching records with the same duration
  @Query(value = "WITH RECURSIVE pbx AS ("
      + "        SELECT * FROM cdr_pbx "
      + " WHERE cdr_dst like %?1 AND cdr_date BETWEEN date_sub(?2, interval 10 SECOND) AND date_add(?2, interval 5 SECOND) AND cdr_type = 0"
      + "          UNION "
      + "        SELECT pbx.* FROM cdr_pbx AS pbx, pbx AS p"
      + " WHERE pbx.cdr_src = p.cdr_transfer_extension"
      + " AND pbx.cdr_duration = p.cdr_duration "
      + "        ) SELECT * FROM pbx", nativeQuery = true)
  List<JCdrPbx> getCdrPbxByOriginated(String dst, DateTime date);

  // Recursively follows transfers from the matching records with the same duration
  @Query(value = "WITH RECURSIVE pbx AS ("
      + "        SELECT * FROM cdr_pbx "
      + "WHERE  cdr_src like %?1 AND cdr_date BETWEEN date_sub(?2, interval 10 SECOND) AND date_add(?2, interval 25 SECOND) AND cdr_type = 1"
      + "         UNION "
      + "        SELECT pbx.* FROM cdr_pbx AS pbx, pbx AS p"
      + " WHERE pbx.cdr_dst = p.cdr_transfer_extension"
      + " AND pbx.cdr_duration = p.cdr_duration "
      + "        ) SELECT * FROM pbx", nativeQuery = true)
  List<JCdrPbx> getCdrPbxByReceived(String src, DateTime date); 
  
  /**
   * The comparison is strictly greater, so passing the last id seen returns only later rows, up to
   * the page size.
   */
  @Query("SELECT p FROM JCdrPbx p WHERE p.id > ?1")
  List<JCdrPbx> findCdrPbxByid(Long id, PageRequest pageRequest);
  
  /**
   * Same pattern keyed on the record timestamp, also exclusive.
   */
  @Query("SELECT p FROM JCdrPbx p WHERE p.dateTime > ?1")
  List<JCdrPbx> findCdrPbxBycdrStart(DateTime date, PageRequest pageRequest);
}
