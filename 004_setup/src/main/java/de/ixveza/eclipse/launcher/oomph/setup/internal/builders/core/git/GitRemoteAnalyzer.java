/*
 * Chooses the remote-tracking branch that best matches a repository's current state and picks a
 * preferred remote URI. getBestRemoteBranch builds a fresh RepositoryInfo in a field that every
 * private branch-search helper reads, so those helpers work only after it has run. Candidates are
 * tried in order: the head's upstream chain, a sole remote branch, a remote branch named like the
 * head, the one nearest by merge distance, and reflog checkouts, falling back to the first remote
 * branch. The URI methods prefer SSH, then HTTPS, then any remote URI. After close the Git handle
 * is null, so the analyzer cannot be used again.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.oomph.util.StringUtil;

public class GitRemoteAnalyzer implements AutoCloseable {
    /**
     * Matches reflog messages such as a checkout's "moving from A to B": group 1 is the optional
     * source and group 2 the target.
     */
    private static final Pattern REFLOG_PATTERN = Pattern.compile("(?:moving|returning)(?: from (.*))? to (.*)$");

    private Git git;
    private RepositoryInfo repositoryInfo;

    public GitRemoteAnalyzer(Repository repository) {
        git = new Git(repository);
    }

    @Override
    public void close() throws Exception {
        GitCloneTaskBuilder.wrap(git).close();
        // Dropping the reference makes any later use fail instead of working on a closed handle.
        git = null;
    }

    public BranchInfo getBestRemoteBranch() throws GitAPIException, IOException {
        repositoryInfo = new RepositoryInfo(git);
        BranchInfo trackingBranch = findRemoteTrackingBranchForHead();
        if (trackingBranch != null)
            return trackingBranch;

        List<BranchInfo> remoteBranches = repositoryInfo.getRemoteBranches();
        if (remoteBranches.isEmpty()) {
            return null;
        } else if (remoteBranches.size() == 1) {
            return remoteBranches.get(0);
        }
        // Only reached when there are two or more remote branches and the head has no remote
        // upstream.
        BranchInfo remoteBranch = guessBestRemoteBranch();
        if (remoteBranch != null)
            return remoteBranch;

        return remoteBranches.get(0);
    }

    private BranchInfo guessBestRemoteBranch() throws IOException, GitAPIException {
        if (repositoryInfo.getHeadBranch() != null) {
            BranchInfo remoteBranch = findRemoteBranchByNameForHead();
            if (remoteBranch != null)
                return remoteBranch;
        }

        // Remote branches that the head is 10 or more commits ahead of are not considered.
        BranchInfo remoteBranch = findRemoteBranchByMergeDistanceFromHead(10);
        if (remoteBranch != null)
            return remoteBranch;

        remoteBranch = findRemoteBranchFromReflog();
        if (remoteBranch != null)
            return remoteBranch;

        return null;
    }

    private BranchInfo findRemoteBranchFromReflog() throws GitAPIException, IOException {
        Collection<ReflogEntry> reflog = git.reflog().call();

        // One matcher is reused for every entry by resetting it on each comment.
        Matcher matcher = REFLOG_PATTERN.matcher("");

        int i = 0;
        for (ReflogEntry reflogEntry : reflog) {
            BranchInfo remoteBranch = analyzeReflogEntry(reflogEntry, matcher);
            if (remoteBranch != null)
                return remoteBranch;
            ++i;
            // At most the first 50 entries returned by the reflog command are examined.
            if (i == 50)
                break;
        }

        return null;
    }

    private BranchInfo analyzeReflogEntry(ReflogEntry reflogEntry, Matcher matcher) throws IOException {
        final String comment = reflogEntry.getComment();
        if (comment == null)
            return null;
        if (!matcher.reset(comment).find())
            return null;

        // groupCount is always 2 for this pattern, so this reads the target. The source is only
        // tried when the target leads to no remote branch.
        String to = matcher.group(matcher.groupCount());
        BranchInfo remoteBranch = findRemoteTrackingBranch(to);
        if (remoteBranch == null && matcher.groupCount() == 2) {
            String from = matcher.group(1);
            if (from != null)
                remoteBranch = findRemoteTrackingBranch(from);
        }
        return remoteBranch;
    }

    private BranchInfo findRemoteBranchByMergeDistanceFromHead(int maxLocalDistance) throws IOException {
        List<BranchInfo> remoteBranches = repositoryInfo.getRemoteBranches();
        BranchInfo headBranch = repositoryInfo.getHeadBranch();
        MergeInfo bestMatchInfo = null;
        BranchInfo bestMatch = null;
        for (BranchInfo remoteBranch : remoteBranches) {
            MergeInfo mergeInfo;
            if (headBranch != null) {
                // The head branch is local, so it is the local side, and aheadCount counts head
                // commits that are missing from the remote branch.
                mergeInfo = remoteBranch.createMergeInfo(git.getRepository(), headBranch);
            } else {
                // no head branch: compare against the raw head commit
                mergeInfo = remoteBranch.createMergeInfo(git.getRepository(), repositoryInfo.getRawHead());
            }

            if (mergeInfo.getAheadCount() >= maxLocalDistance)
                continue;
            // Lowest ahead-plus-behind wins, and the strict comparison keeps the earlier branch on
            // ties: ahead 2 and behind 3 (distance 5) beats ahead 0 and behind 7.
            if (bestMatchInfo == null || bestMatchInfo.getDistance() > mergeInfo.getDistance()) {
                bestMatchInfo = mergeInfo;
                bestMatch = remoteBranch;
            }
        }
        return bestMatch;
    }

    private BranchInfo findRemoteBranchByNameForHead() {
        String localBranchName = repositoryInfo.getHeadBranch().getBaseName();

        // Returns the first remote branch in RepositoryInfo's order whose base name equals the
        // head's, so head "main" can match "origin/main".
        for (BranchInfo remoteBranch : repositoryInfo.getRemoteBranches()) {
            if (localBranchName.equals(remoteBranch.getBaseName()))
                return remoteBranch;
        }

        return null;
    }

    private BranchInfo findRemoteTrackingBranch(String refId) throws IOException {

        BranchInfo branch = repositoryInfo.findBranch(git.getRepository(), refId);

        return findRemoteTrackingBranch(branch);
    }

    private BranchInfo findRemoteTrackingBranchForHead() {
        return findRemoteTrackingBranch(repositoryInfo.getHeadBranch());
    }

    private BranchInfo findRemoteTrackingBranch(BranchInfo branch) {
        // Follows upstream links from the branch itself, so a local branch that tracks another
        // local branch still resolves to a remote further up the chain; a null start returns null.
        for (BranchInfo trackingBranch = branch; trackingBranch != null; trackingBranch = trackingBranch
                .getUpstream()) {
            if (trackingBranch.isRemote())
                return trackingBranch;
        }
        return null;
    }

    public String getRemoteURI(RemoteInfo remote) throws URISyntaxException {
        RemoteConfig remoteConfig = remote.getRemoteConfig(git.getRepository());
        String remoteURI = getRemoteURI(remoteConfig.getURIs());
        // Falls back to the push URIs only when the fetch URIs yield an empty string.
        if (!StringUtil.isEmpty(remoteURI))
            return remoteURI;
        return getRemotePushURI(remoteConfig);
    }

    public String getRemotePushURI(RemoteInfo remote) throws URISyntaxException {
        RemoteConfig remoteConfig = remote.getRemoteConfig(git.getRepository());
        return getRemotePushURI(remoteConfig);
    }

    private String getRemotePushURI(RemoteConfig remoteConfig) {
        return getRemoteURI(remoteConfig.getPushURIs());
    }

    public String getRemoteURI(List<URIish> uris) {
        // An empty or missing list gives "", which the caller checks as empty.
        if (uris == null || uris.isEmpty())
            return "";
        // A single URI is returned as it is, even if it is not remote.
        if (uris.size() == 1)
            return uris.get(0).toString();

        String sshUri = findSshUri(uris);
        if (sshUri != null)
            return sshUri;
        String httpsUri = findHttpsUri(uris);
        if (httpsUri != null)
            return httpsUri;
        String remoteUri = findRemoteUri(uris);
        if (remoteUri != null)
            return remoteUri;
        // Reached when no URI is remote; the first one is used.
        return uris.get(0).toString();
    }

    private String findSshUri(List<URIish> uris) {
        for (URIish uriIsh : uris) {
            if (isSshUri(uriIsh))
                return uriIsh.toString();
        }
        return null;
    }

    private String findHttpsUri(List<URIish> uris) {
        for (URIish uriIsh : uris) {
            if (isHttpsUri(uriIsh))
                return uriIsh.toString();
        }
        return null;
    }

    private String findRemoteUri(List<URIish> uris) {
        for (URIish uriIsh : uris) {
            if (uriIsh.isRemote())
                return uriIsh.toString();
        }
        return null;
    }

    private boolean isHttpsUri(URIish uriIsh) {
        if (uriIsh.isRemote() && "https".equalsIgnoreCase(uriIsh.getScheme()))
            return true;
        return false;
    }

    private boolean isSshUri(URIish uriIsh) {
        if (uriIsh.isRemote() && ("ssh".equalsIgnoreCase(uriIsh.getScheme()) || isScpStyle(uriIsh)))
            return true;
        return false;
    }

    public static boolean isScpStyle(URIish uriIsh) {
        // Treats a URI with no scheme, a host and no port as scp-like, as URIish parses
        // "git@host:repo.git".
        if (uriIsh.getScheme() == null && uriIsh.getHost() != null && uriIsh.getPort() == -1)
            return true;
        return false;
    }
}
