package io.moderne.dx.config;

import io.moderne.dx.types.CommitOption;

import java.time.Duration;
import java.util.List;

/**
 * Where the organization GraphQL service is, how often repositories are synced with it, and the
 * commit options of an organization that has none of its own.
 */
public class OrganizationConfiguration {
    private final String url;
    private final boolean skipSsl;
    private final Duration syncInterval;
    private final List<CommitOption> defaultCommitOptions;

    public OrganizationConfiguration(String url, boolean skipSsl, Duration syncInterval,
                                     List<CommitOption> defaultCommitOptions) {
        this.url = url;
        this.skipSsl = skipSsl;
        this.syncInterval = syncInterval;
        this.defaultCommitOptions = defaultCommitOptions;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSkipSsl() {
        return skipSsl;
    }

    public Duration syncIntervalDuration() {
        return syncInterval;
    }

    public List<CommitOption> getDefaultCommitOptions() {
        return defaultCommitOptions;
    }
}
