/*
 * Runs a nightly Spring-scheduled task that asks SessionService to delete closed sessions older
 * than one month, and logs the start and end times of each run.
 */
package com.solderia.shadowlm.jobs;

import com.solderia.shadowlm.session.SessionService;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeleteClosedSessionsJob {

    private static final Logger LOG = LoggerFactory.getLogger(DeleteClosedSessionsJob.class);

    @Autowired
    private SessionService sessionService;

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires every day
     * at 23:00:00 in the server's default time zone.
     */
    @Scheduled(cron = "0 0 23 * * *")
    public void deleteClosedSessionsOlderThanOneMonth() {
        LOG.info("JOB START deleting closed sessions older than 1 month at: {}", ZonedDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

        // A failure is logged with its stack trace instead of propagating, so the end line is
        // still logged.
        try {
            sessionService.deleteClosedSessionsOlderThanOneMonth();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        LOG.info("JOB END at: {}", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
    }
}
