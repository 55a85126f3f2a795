/*
 * Groups the branches that belong to one Git remote, builds that remote's JGit RemoteConfig on
 * demand, and keeps a tracking count summed over its branches. Code in the same package fills the
 * package-private branch list and then calls updateTrackingCount and sortBranches. DEFAULT_ORDER
 * then ranks remotes: one named "origin" comes first, then higher tracking counts, then names in
 * alphabetical order.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;

public class RemoteInfo {

    /**
     * The comparator holds no state, so one shared instance serves every sort.
     */
    public static final Comparator<RemoteInfo> DEFAULT_ORDER = new RemoteInfoOriginAndUsageComparator();

    private final String name;

    /**
     * Package-private so the repository scan can add and sort entries directly; outside callers
     * get only the read-only view from getBranches.
     */
    final List<BranchInfo> branches = new ArrayList<>();
    private RemoteConfig remoteConfig;

    /**
     * -1 marks a count not yet computed, so until updateTrackingCount runs every remote compares
     * equal on this key.
     */
    private int trackingCount = -1;

    RemoteInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Built on the first call and cached, so later calls return the same config and ignore the
     * repository they are given.
     */
    public RemoteConfig getRemoteConfig(Repository repository) throws URISyntaxException {
        if (remoteConfig == null) {
            remoteConfig = new RemoteConfig(repository.getConfig(), name);
        }
        return remoteConfig;
    }

    public List<BranchInfo> getBranches() {
        return Collections.unmodifiableList(branches);
    }

    public int getTrackingCount() {
        return trackingCount;
    }

    /**
     * Sums what each branch reports for the same visited set, so anything a branch records there
     * is seen by later branches and by later remotes given that set; the sum is stored and
     * returned.
     */
    int updateTrackingCount(Set<BranchInfo> visited) {
        int trackingCount = 0;
        for (BranchInfo branch : branches) {
            trackingCount += branch.updateTrackingCount(visited);
        }
        this.trackingCount = trackingCount;
        return trackingCount;
    }

    /**
     * @see java.util.Collections#sort(List)
     */
    void sortBranches() {
        Collections.sort(this.branches, BranchInfo.DEFAULT_ORDER);
    }

    /**
     * If BranchInfo.getLocalRemoteBranchName yields "origin/feature/x" and remoteName is "origin",
     * the result is "feature/x"; a name without the "remoteName/" prefix throws
     * IllegalArgumentException.
     */
    static String getRemoteBranchName(String remoteName, String remoteBranchRef) {
        String localRemoteBranchRef = BranchInfo.getLocalRemoteBranchName(remoteBranchRef);
        String remoteSlashName = remoteName + "/";
        if (localRemoteBranchRef.startsWith(remoteSlashName))
            return localRemoteBranchRef.substring(remoteSlashName.length());
        throw new IllegalArgumentException();
    }

    static class RemoteInfoOriginAndUsageComparator implements Comparator<RemoteInfo> {

        private RemoteInfoOriginAndUsageComparator() {
        }

        @Override
        public int compare(RemoteInfo o1, RemoteInfo o2) {
            // Identical instances compare equal without consulting any key.
            if (o1 == o2)
                return 0;

            int byOrigin = compareByOriginName(o1, o2);
            if (byOrigin != 0)
                return byOrigin;

            int byTrackingCount = compareByTrackingCount(o1, o2);
            if (byTrackingCount != 0)
                return byTrackingCount;

            // Name order is the last tie-breaker, so the result does not depend on map iteration
            // order.
            return o1.getName().compareTo(o2.getName());
        }

        private static int compareByTrackingCount(RemoteInfo o1, RemoteInfo o2) {
            // The negated difference puts higher counts first: counts 5 and 2 give -3, so the
            // remote with 5 sorts earlier.
            return -(o1.getTrackingCount() - o2.getTrackingCount());
        }

        /**
         * A remote named "origin" precedes any other; o1 is tested first, and 0 means neither is
         * named "origin".
         */
        private static int compareByOriginName(RemoteInfo o1, RemoteInfo o2) {
            int byOrigin = 0;
            if ("origin".equals(o1.getName()))
                return -1;
            if ("origin".equals(o2.getName()))
                return 1;
            return byOrigin;
        }
    }
}
