/*
 * Enumerates the bucket sizes a check-in policy can use. Each constant answers two questions:
 * whether two times fall in the same bucket, and whether the bucket holding an end time has closed
 * by the current clock. The value and fromValue methods map to and from the constant's name
 * unchanged.
 */
package com.solderia.shadowlm.configuration;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "bucketDuration")
@XmlEnum
public enum BucketDuration implements Serializable {

    DAY {
        @Override
        public boolean sameBucket(LocalDateTime sessionEnd, LocalDateTime adjusted) {
            return sessionEnd.getDayOfMonth() == adjusted.getDayOfMonth();
        }

        @Override
        public boolean bucketEnded(LocalDateTime endTime) {
            // Truncates now to midnight today. An end at 23:50 yesterday counts as ended from
            // 00:00 today, while an end at 00:10 today counts as ended only from midnight
            // tomorrow.
            return LocalDateTime.now().withNano(0).withSecond(0).withMinute(0).withHour(0).isAfter(endTime);
        }
    },
    HOUR {
        @Override
        public boolean sameBucket(LocalDateTime sessionEnd, LocalDateTime adjusted) {
            return sessionEnd.getHour() == adjusted.getHour();
        }

        @Override
        public boolean bucketEnded(LocalDateTime endTime) {
            // Truncates now to the start of the current hour. An end at 14:59 counts as ended from
            // 15:00 onward, but not at 14:59:30.
            return LocalDateTime.now().withNano(0).withSecond(0).withMinute(0).isAfter(endTime);
        }
    },
    MINUTE {
        @Override
        public boolean sameBucket(LocalDateTime sessionEnd, LocalDateTime adjusted) {
            return sessionEnd.getMinute() == adjusted.getMinute();
        }

        @Override
        public boolean bucketEnded(LocalDateTime endTime) {
            // The same test at minute granularity: an end at 10:05:30 counts as ended once the
            // clock reaches 10:06.
            return LocalDateTime.now().withNano(0).withSecond(0).isAfter(endTime);
        }
    },
    NONE {
        @Override
        public boolean sameBucket(LocalDateTime sessionEnd, LocalDateTime adjusted) {
            // With no bucketing, every pair of times shares one bucket, and every end time counts
            // as already ended.
            return true;
        }

        @Override
        public boolean bucketEnded(LocalDateTime endTime) {
            return true;
        }
    };

    public String value() {
        return name();
    }

    public static BucketDuration fromValue(String v) {
        return valueOf(v);
    }

    public abstract boolean sameBucket(LocalDateTime sessionEnd, LocalDateTime adjusted);

    public abstract boolean bucketEnded(LocalDateTime endTime);

}
