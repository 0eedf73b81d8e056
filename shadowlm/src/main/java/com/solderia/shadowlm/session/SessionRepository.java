package com.solderia.shadowlm.session;

import java.util.Calendar;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository object for sessions.
 */
public interface SessionRepository extends JpaRepository<Session, Long> {

    List<Session> findByFeatureNameAndWorkstationAndStatusIn(String featureName, String workstation, List<SessionStatus> statuses);

    List<Session> findByFeatureNameAndWorkstationAndUserAndStatusIn(String featureName, String workstation, String user, List<SessionStatus> statuses);

    List<Session> findByFeatureNameAndWorkstationAndUserAndProcessIdAndStatusIn(String featureName, String workstation, String user, String processId, List<SessionStatus> statuses);

    List<Session> findByWorkstationAndUserAndFeatureVendorAndStatusIn(String workstation, String user, String featureVendor, List<SessionStatus> statuses);

    List<Session> findByWorkstationAndUserAndStatusIn(String workstation, String user, List<SessionStatus> statuses);

    List<Session> findByStatusIn(List<SessionStatus> statuses);

    @Modifying
    @Query("delete from Session s where s.status = ?1 and s.end < ?2")
    void deleteByStatusAndEndBefore(SessionStatus status, Calendar endBefore);

    /**
     * Count the number of unique users whose sessions started after the given date.
     *
     * @param firstDate the start date
     * @return the number of unique users
     */
    @Query("select count(distinct s.user) from Session s where s.start > ?1")
    int countDistinctUserByStartAfter(Calendar firstDate);

    /**
     * Count the number of unique workstations whose sessions started after the given date.
     *
     * @param firstDate the start date
     * @return the number of unique workstations
     */
    @Query("select count(distinct s.workstation) from Session s where s.start > ?1")
    int countDistinctWorkstationByStartAfter(Calendar firstDate);

    /**
     * Find all open or scheduled for release sessions for which no matching MonitoredByServer entity is found.
     *
     * @return list of open or scheduled for release sessions which are filtered by the MonitoredByServer configuration
     */
    @Query(" select distinct s from Session s " +
            "       where s.status " +
            "                         in ('OPEN', 'SCHEDULED_FOR_RELEASE') " +
            "   and not exists " +
            "                         (select mbs from MonitoredByServer mbs " +
            "   where lower(mbs.user)        = lower(s.user) " +
            "         and lower(mbs.workstation) = lower(s.workstation) " +
            "      and lower(mbs.vendor)      = lower(s.featureVendor))")
    List<Session> findOpenOrScheduledFiltered();
}
