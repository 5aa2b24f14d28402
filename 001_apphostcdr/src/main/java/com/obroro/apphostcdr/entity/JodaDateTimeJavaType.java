/*
 * Lets Hibernate read and write Joda DateTime values as SQL timestamps by converting through epoch
 * milliseconds. Only the instant is kept; the zone of a written value is lost.
 */
package com.obroro.apphostcdr.entity;

import java.sql.Types;
import java.util.Date;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractClassJavaType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcTypeIndicators;
import org.joda.time.DateTime;

/**
 * Hibernate type of a Joda {@link DateTime}: a timestamp holding the same instant, for entity attributes and for
 * query parameters alike.
 */
public class JodaDateTimeJavaType extends AbstractClassJavaType<DateTime> {

  public JodaDateTimeJavaType() {
    super(DateTime.class);
  }

  @Override
  public JdbcType getRecommendedJdbcType(JdbcTypeIndicators indicators) {
    return indicators.getJdbcType(Types.TIMESTAMP);
  }

  @Override
  public <X> X unwrap(DateTime value, Class<X> type, WrapperOptions options) {
    if (value == null) {
      return null;
    }
    // Any type that a Timestamp can be assigned to is accepted here, such as java.util.Date or
    // Object.
    if (type.isAssignableFrom(java.sql.Timestamp.class)) {
      return type.cast(new java.sql.Timestamp(value.getMillis()));
    }
    throw unknownUnwrap(type);
  }

  @Override
  public <X> DateTime wrap(X value, WrapperOptions options) {
    if (value == null || value instanceof DateTime) {
      return (DateTime) value;
    }
    // Also covers Timestamp, which is a Date subclass. The result is in the default zone, so a
    // value saved at UTC-3 reads back as the same millis in another zone.
    if (value instanceof Date date) {
      return new DateTime(date.getTime());
    }
    throw unknownWrap(value.getClass());
  }
}
