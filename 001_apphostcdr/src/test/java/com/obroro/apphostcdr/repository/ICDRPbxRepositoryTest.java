/*
 * Checks the CDR repository's queries on real rows: calls from or to a number within a time window
 * around an instant, with the transfers they led to, and pages after an id or a time. Each query
 * is given T_ELSEWHERE, so matching goes by instant, not by zone.
 */
package com.obroro.apphostcdr.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.obroro.apphostcdr.entity.JCdrPbx;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@SpringBootTest
class ICDRPbxRepositoryTest {

  private static final DateTime T = new DateTime(2026, 5, 1, 12, 0, 0);
  // the same instant, seen from another zone
  private static final DateTime T_ELSEWHERE = T.withZone(DateTimeZone.forOffsetHours(-3));

  @Autowired
  private ICDRPbxRepository repository;

  @BeforeEach
  void clean() {
    // Tests share the database, so each test starts from an empty table.
    repository.deleteAllInBatch();
  }

  @Test
  void originatedMatchesOutgoingInsideWindowAndFollowsTransfers() {
    // Of the outgoing rows to the number or its plus form, those from 10 seconds before T to 5
    // seconds after match. The rows 11 seconds before and 6 seconds after do not.
    long first = cdr("201", "5511900001111", T.minusSeconds(10), 0, 30, "300");
    long last = cdr("202", "+5511900001111", T.plusSeconds(5), 0, 40, null);
    // Reached from first's transfer 300 with the same duration of 30. It transfers on to 301,
    // which is also followed.
    long transfer = cdr("300", "999", T.plusMinutes(1), 0, 30, "301");
    long secondTransfer = cdr("301", "998", T.plusMinutes(2), 0, 30, null);
    cdr("300", "997", T.plusMinutes(1), 0, 31, null); // other duration
    cdr("203", "5511900001111", T.minusSeconds(11), 0, 50, null);
    cdr("204", "5511900001111", T.plusSeconds(6), 0, 51, null);
    cdr("205", "5511900001111", T, 1, 52, null); // incoming
    cdr("206", "5511900001112", T, 0, 53, null);

    assertThat(ids(repository.getCdrPbxByOriginated("5511900001111", T_ELSEWHERE)))
        .containsExactlyInAnyOrder(first, last, transfer, secondTransfer);
  }

  @Test
  void receivedMatchesIncomingInsideWindowAndFollowsTransfers() {
    long first = cdr("5511900001111", "100", T.minusSeconds(10), 1, 30, "400");
    // The incoming window runs from 10 seconds before T to 25 seconds after. The rows at -11 and
    // +26 seconds are left out.
    long last = cdr("5511900001111", "101", T.plusSeconds(25), 1, 40, null);
    // Follows first: src is first's dst 100, dst is its transfer 400, and the duration is the same
    // 30.
    long transfer = cdr("100", "400", T.plusMinutes(1), 1, 30, null);
    cdr("100", "400", T.plusMinutes(1), 1, 31, null); // other duration
    cdr("5511900001111", "102", T.minusSeconds(11), 1, 50, null);
    cdr("5511900001111", "103", T.plusSeconds(26), 1, 51, null);
    cdr("5511900001111", "104", T, 0, 52, null); // outgoing

    // Only a tail of the stored src is passed, and it still matches.
    assertThat(ids(repository.getCdrPbxByReceived("900001111", T_ELSEWHERE)))
        .containsExactlyInAnyOrder(first, last, transfer);
  }

  @Test
  void findsOnePageAfterAnIdOrAfterATime() {
    long a = cdr("1", "2", T.minusMinutes(1), 0, 1, null);
    long b = cdr("1", "2", T, 0, 1, null);
    long c = cdr("1", "2", T.plusMinutes(1), 0, 1, null);
    long d = cdr("1", "2", T.plusMinutes(2), 0, 1, null);
    PageRequest firstTwo = PageRequest.of(0, 2, Sort.by("id"));

    // Rows with ids after a, taking the first two by id: b and c.
    assertThat(ids(repository.findCdrPbxByid(a, firstTwo))).containsExactly(b, c);
    List<JCdrPbx> afterT = repository.findCdrPbxBycdrStart(T_ELSEWHERE, firstTwo);
    // Rows strictly after T: b, which is at T itself, is left out.
    assertThat(ids(afterT)).containsExactly(c, d);
    assertThat(afterT.get(0).getDateTime().getMillis()).isEqualTo(T.plusMinutes(1).getMillis());
  }

  private long cdr(String src, String dst, DateTime date, int type, int duration, String transfer) {
    JCdrPbx cdr = new JCdrPbx();
    cdr.setSrc(src);
    cdr.setDst(dst);
    cdr.setDateTime(date);
    cdr.setType(type);
    cdr.setDuration(duration);
    cdr.setTransferExtension(transfer);
    return repository.save(cdr).getId();
  }

  private static List<Long> ids(List<JCdrPbx> cdrs) {
    return cdrs.stream().map(JCdrPbx::getId).toList();
  }
}
