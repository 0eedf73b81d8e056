package com.solderia.shadowlm.jobs;

import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Releases the checked-in sessions of the MINUTE, HOUR and DAY check-in buckets at each boundary.
 */
@Component
public class ReleaseSessionsJob {

    private static final Logger LOG = LoggerFactory.getLogger(ReleaseSessionsJob.class);

    @Autowired
    private SessionRuntimeEngine sessionRuntimeEngine;

    @Scheduled(cron = "0 * * * * *")
    public void releaseEveryMinute() {
        run(sessionRuntimeEngine::releaseEveryMinute);
    }

    @Scheduled(cron = "0 0 * * * *")
    public void releaseHourly() {
        run(sessionRuntimeEngine::releaseHourly);
    }

    @Scheduled(cron = "0 0 0 * * *")
    public void releaseDaily() {
        run(sessionRuntimeEngine::releaseDaily);
    }

    // The failure is logged and swallowed, so the next tick still runs.
    private void run(Runnable release) {
        try {
            release.run();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
