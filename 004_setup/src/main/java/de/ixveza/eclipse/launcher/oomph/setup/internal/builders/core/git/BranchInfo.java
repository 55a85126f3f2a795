/*
 * Models one Git branch ref, local or remote-tracking, together with its remote, its upstream and
 * the branches that track it. The constructor works out the remote name and base name once from
 * the repository's configured remotes. Package-level setters then link a branch to its RemoteInfo
 * and upstream, and both directions of each link are kept in step. updateTrackingCount derives the
 * number of tracking branches, which DEFAULT_ORDER reads, so counts should be updated before
 * sorting. Merge-info helpers decide which head is the local side and which is the remote side
 * before calling MergeInfo.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class BranchInfo{
    /**
     * Orders branches in this sequence: remote (branches with no remote first), base name
     * equality, "master" first, more tracking branches first, fewer path segments first, then base
     * name alphabetically.
     */
    static class CompareByMasterTrackingCountAndPath implements Comparator<BranchInfo> {

        private CompareByMasterTrackingCountAndPath() {}

        @Override
        public int compare(final BranchInfo o1, final BranchInfo o2) {
            if (o1 == o2)
                return 0;
            {
                int result = compareByRemote(o1, o2);
                if (result != 0)
                    return result;
            }

            // Equal base names on the same remote are treated as equal, so the later tie-breakers
            // only separate differently named branches.
            if (o1.getBaseName().equals(o2.getBaseName()))
                return 0;
            {
                int result = compareByMasterName(o1, o2);
                if (result != 0)
                    return result;
            }
            {
                int result = compareByTrackingCount(o1, o2);
                if (result != 0)
                    return result;
            }
            {
                int result = compareByPathLength(o1, o2);
                if (result != 0)
                    return result;
            }
            {
                int result = o1.getBaseName().compareTo(o2.getBaseName());
                if (result != 0)
                    return result;
            }
            return 0;
        }

        private static int compareByRemote(BranchInfo o1, BranchInfo o2) {
            RemoteInfo r1 = o1.getRemote();
            RemoteInfo r2 = o2.getRemote();
            // Covers two local branches with no remote, and two branches of the same remote.
            if(r1 == r2)
                return 0;
            if (r1 == null)
                return -1;
            if (r2 == null)
                return 1;
            return RemoteInfo.DEFAULT_ORDER.compare(r1, r2);
        }

        /**
         * Both being "master" cannot reach here, because equal base names already returned 0.
         */
        private static int compareByMasterName(final BranchInfo o1, final BranchInfo o2) {
            if ("master".equals(o1.getBaseName()))
                return -1;
            if ("master".equals(o2.getBaseName()))
                return 1;
            return 0;
        }

        private int compareByTrackingCount(final BranchInfo o1, final BranchInfo o2) {
            // The sign is negated so that the larger count sorts first: counts 3 and 1 give -(3-1)
            // = -2, so o1 comes first.
            return -(o1.getTrackingCount() - o2.getTrackingCount());
        }

        private int compareByPathLength(final BranchInfo o1, final BranchInfo o2) {
            return getPathLength(o1.getBaseName()) - getPathLength(o2.getBaseName());
        }

        /**
         * Counts '/' characters, so "feature/ui/menu" gives 2 and "main" gives 0; flatter names
         * sort earlier.
         */
        private static int getPathLength(final String branchName) {
            int count = 0;
            for(int i = 0; i < branchName.length(); ++i) {
                char c = branchName.charAt(i);
                if (c == '/')
                    ++count;
            }
            return count;
        }
    }

    public static final Comparator<BranchInfo> DEFAULT_ORDER = new CompareByMasterTrackingCountAndPath();

    private final String rawName;
    private final String baseName;
    private final String remoteName;

    private RemoteInfo remote;
    private BranchInfo upstream;
    private final Set<BranchInfo> downstreams = new HashSet<>();

    /**
     * Stays -1 until updateTrackingCount runs on this branch.
     */
    private int trackingCount = -1;

    BranchInfo(Repository repository, String branchRef) {
        this.rawName = branchRef;

        this.remoteName = getRemoteName(repository, branchRef);
        // Remote refs keep the part after their remote through RemoteInfo, while local refs drop
        // "refs/heads/", so "refs/heads/feature/x" becomes "feature/x".
        this.baseName = remoteName != null ? RemoteInfo.getRemoteBranchName(remoteName, branchRef) : getLocalHeadBranchName(branchRef);
    }

    public String getRawName() {
        return this.rawName;
    }

    /**
     * Depends on setRemote having been called, not on remoteName; until then even a ref under
     * refs/remotes reports itself as local.
     */
    public boolean isRemote() {
        if (remote == null)
            return false;
        return true;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getLocalBranchName() {
        // For a remote branch of "origin" with base "main" this gives "origin/main";
        // getQualifiedName then makes it "refs/remotes/origin/main".
        return isRemote() ? getRemoteName() + '/' + baseName : baseName;
    }

    public String getQualifiedName() {
        return getQualifier() + getLocalBranchName();
    }

    private String getQualifier() {
        return isRemote() ? "refs/remotes/" : "refs/heads/";
    }

    /**
     * May be called only once, only on a branch whose remote name was found, and only with the
     * RemoteInfo of that same name; it also registers this branch in the remote's branch set.
     */
    void setRemote(RemoteInfo remote) {
        if(this.remote != null)
            throw new IllegalStateException("Remote is already set");
        if(remoteName == null)
            throw new IllegalArgumentException("Not a remote branch");
        if(!remoteName.equals(remote.getName()))
            throw new IllegalArgumentException("Remote name does not match");

        this.remote = remote;
        remote.branches.add(this);
    }

    public RemoteInfo getRemote() {
        return remote;
    }

    /**
     * Moves this branch from the old upstream's downstream set to the new one's, so both sides of
     * the link stay consistent; passing null only detaches it.
     */
    void setUpstream(final BranchInfo upstream) {
        if (this.upstream != null)
            this.upstream.downstreams.remove(this);

        this.upstream = upstream;

        if (this.upstream != null)
            this.upstream.downstreams.add(this);
    }

    public BranchInfo getUpstream() {
        return upstream;
    }

    public Set<BranchInfo> getDownstreams() {
        return Collections.unmodifiableSet(downstreams);
    }

    public ObjectId getHead(Repository repository) throws IOException {
        Ref ref = repository.exactRef(getQualifiedName());
        // getLeaf follows a symbolic ref down to the ref that holds the commit id.
        return ref.getLeaf().getObjectId();
    }

    public MergeInfo createMergeInfo(Repository repository, final BranchInfo other) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // A local other is the local side and this branch the remote side; a remote other swaps
        // the roles.
        if(!other.isRemote())
            return MergeInfo.create(repository, other.getHead(repository), this.getHead(repository));
        else
            return MergeInfo.create(repository, this.getHead(repository), other.getHead(repository));
    }

    public MergeInfo createMergeInfo(Repository repository, final ObjectId remoteRef) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // When this branch is remote, the given commit is taken as the local side.
        if(this.isRemote())
            return MergeInfo.create(repository, remoteRef, this.getHead(repository));
        else
            return MergeInfo.create(repository, this.getHead(repository), remoteRef);
    }

    public MergeInfo createMergeInfo(Repository repository, final String remoteRef) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // The string must be a full hexadecimal object id, as ObjectId.fromString requires.
        return createMergeInfo(repository, ObjectId.fromString(remoteRef));
    }

    public BranchConfig getBranchConfig(Repository repository) {
        // Uses the short local name, so a remote branch is looked up under a name such as
        // "origin/main".
        return new BranchConfig(repository.getConfig(), getLocalBranchName());
    }

    public int getTrackingCount() {
        return trackingCount;
    }

    /**
     * Counts every branch reachable through downstream links, each counting one plus its own
     * count: if C tracks B and B tracks A, C gets 0, B gets 1 and A gets 2. A branch already in
     * visited returns its stored value without recursing, which stops cycles.
     */
    int updateTrackingCount(Set<BranchInfo> visited) {
        if(visited.contains(this))
            return trackingCount;
        visited.add(this);

        int trackingCount = 0;
        for (final BranchInfo branchInfo : getDownstreams()) {
            trackingCount += 1 + branchInfo.updateTrackingCount(visited);
        }

        this.trackingCount = trackingCount;
        return trackingCount;
    }

    static String getLocalHeadBranchName(String headBranchRef) {
        return trimPathPrefix(headBranchRef, "refs/heads/");
    }

    static String getLocalRemoteBranchName(String remoteBranchRef) {
        return trimPathPrefix(remoteBranchRef, "refs/remotes/");
    }

    /**
     * Returns the ref unchanged when the prefix is absent.
     */
    private static String trimPathPrefix(final String ref, final String prefix) {
        String localRef = ref;
        if (localRef.startsWith(prefix))
            localRef = localRef.substring(prefix.length());
        return localRef;
    }

    /**
     * Picks the longest configured remote name that, followed by '/', prefixes the ref after
     * "refs/remotes/" is removed. With remotes "origin" and "origin/mirror",
     * "refs/remotes/origin/mirror/main" gives "origin/mirror". Returns null when none matches.
     */
    static String getRemoteName(Repository repository, String remoteBranchRef) {
        String localRemoteBranchRef = getLocalRemoteBranchName(remoteBranchRef);
        StoredConfig config = repository.getConfig();
        Set<String> remotes = config.getSubsections("remote");
        String matchingRemote = null;
        for (String remote : remotes) {
            if (localRemoteBranchRef.startsWith(remote + '/')) {
                if (matchingRemote == null || matchingRemote.length() < remote.length())
                    matchingRemote = remote;
            }
        }
        return matchingRemote;
    }
}
