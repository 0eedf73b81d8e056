package com.solderia.shadowlm.configuration;

import com.solderia.shadowlm.session.dto.SessionKey;

/**
 * Defines when a license is considered consumed (in use) or not
 *
 */
public enum LicenseConsumedBy {

    /**
     * Each process is given a single seat. This means the license would be held until a process ends.
     */
    PROCESS() {
        @Override
        public SessionKey toGroupingKey(SessionKey sessionKey) {
            // Including the process id makes every process its own seat.
            return new SessionKey(
                    sessionKey.getProduct(),
                    sessionKey.getVersion(),
                    sessionKey.getWorkstation(),
                    sessionKey.getUser(),
                    sessionKey.getProcessId()
            );
        }
    },

    /**
     * Each workstation is given a single seat, regardless of user or process.
     */
    WORKSTATION() {
        @Override
        public SessionKey toGroupingKey(SessionKey sessionKey) {
            // User and process are dropped, so all sessions on one workstation share a key.
            return new SessionKey(
                    sessionKey.getProduct(),
                    sessionKey.getVersion(),
                    sessionKey.getWorkstation()
            );
        }
    },

    /**
     * Each user from each workstation is given a single seat.
     * This means that as long as the user has processes running there is a license locked.
     */
    USER_AT_WORKSTATION() {
        @Override
        public SessionKey toGroupingKey(SessionKey sessionKey) {
            return new SessionKey(
                    sessionKey.getProduct(),
                    sessionKey.getVersion(),
                    sessionKey.getWorkstation(),
                    sessionKey.getUser()
            );
        }
    };

    /**
     * Sessions mapping to an equal key count as one seat. For example, two users on one
     * workstation give one key under WORKSTATION and two under USER_AT_WORKSTATION.
     */
    public abstract SessionKey toGroupingKey(final SessionKey sessionKey);
}
