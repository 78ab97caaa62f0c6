package io.moderne.dx.types;

/**
 * The ways a change may be committed to a repository of an organization.
 */
public enum CommitOption {
    Direct,
    Branch,
    Fork,
    PullRequest,
    ForkAndPullRequest
}
