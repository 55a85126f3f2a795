/*
 * Builds a snapshot of a repository's local and remote-tracking branches from a JGit Git handle.
 * The constructor runs a fixed sequence: list every branch ref, wrap each in a BranchInfo and file
 * remote ones under a RemoteInfo, add short-name lookup keys, link local branches to their
 * configured upstreams, compute remote tracking counts, then sort and collect the lists and
 * resolve HEAD. All lookups go through one name map, so getBranch and findBranch accept any key
 * placed there.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

public class RepositoryInfo {

    /**
     * Keyed by remote name; entries are created on demand by provideRemote.
     */
    private final Map<String, RemoteInfo> remotesMap = new HashMap<>();
    /**
     * Holds each branch under its qualified name and, after addShortBranchNames, also under its
     * short name, so one branch can appear under two keys.
     */
    private final Map<String, BranchInfo> allBranchesMap = new HashMap<>();

    private final List<RemoteInfo> remotes;

    private final List<BranchInfo> localBranches = new ArrayList<>();

    private final List<BranchInfo> remoteBranches;

    private final List<BranchInfo> allBranches;

    private BranchInfo headBranch;

    private String rawHead;

    public RepositoryInfo(Git git) throws GitAPIException, IOException {
        addBranches(git);
        // Copied from a HashMap, whose order is undefined; the real order is set later by
        // sortRemoteInfos.
        this.remotes = new ArrayList<>(remotesMap.values());

        addShortBranchNames();

        // Must run before sortRemoteInfos, because DEFAULT_ORDER compares tracking counts, which
        // stay -1 until this step.
        analyzeTrackingBranches(git.getRepository());

        sortBranches(this.localBranches);

        sortRemoteInfos();
        // collectAllBranches reads this field, so it has to be assigned first.
        this.remoteBranches = collectRemoteBranches();

        this.allBranches = collectAllBranches();

        // The full name of HEAD's target is looked up in the branch map; when it isn't a key
        // there, headBranch stays null while rawHead keeps the name.
        rawHead = git.getRepository().getFullBranch();
        if (rawHead != null) {
            headBranch = this.allBranchesMap.get(rawHead);
        }
    }

    /**
     * @see java.util.Collections#sort(List)
     */
    private void sortRemoteInfos() {
        Collections.sort(this.remotes, RemoteInfo.DEFAULT_ORDER);
    }

    private List<BranchInfo> collectRemoteBranches() {
        // The capacity is only an estimate, since the map also holds short-name keys by now.
        List<BranchInfo> remoteBranches = new ArrayList<>(this.allBranchesMap.size() - this.localBranches.size());
        for (RemoteInfo remoteInfo : this.remotes) {
            // Sorts each remote's own list in place, so RemoteInfo.getBranches returns branches in
            // the same order as this combined list.
            sortBranches(remoteInfo.branches);
            remoteBranches.addAll(remoteInfo.getBranches());
        }
        return remoteBranches;
    }

    /**
     * @see java.util.Collections#sort(List)
     */
    private static void sortBranches(List<BranchInfo> branches) {
        Collections.sort(branches, BranchInfo.DEFAULT_ORDER);
    }

    private List<BranchInfo> collectAllBranches() {
        List<BranchInfo> allBranches = new ArrayList<>(this.localBranches.size() + this.remoteBranches.size());
        allBranches.addAll(this.localBranches);
        allBranches.addAll(this.remoteBranches);
        return allBranches;
    }

    private void analyzeTrackingBranches(Repository repository) {
        // find tracking branches
        for (BranchInfo localBranch : this.localBranches) {
            BranchConfig branchConfig = localBranch.getBranchConfig(repository);
            String trackingBranch = branchConfig.getTrackingBranch();
            // Local branches without a configured upstream, or whose upstream is not among the
            // listed refs, keep no upstream.
            if (trackingBranch != null) {
                BranchInfo trackingBranchInfo = getBranch(trackingBranch);
                if (trackingBranchInfo != null) {
                    localBranch.setUpstream(trackingBranchInfo);
                }
            }
        }

        // A single set is shared by all remotes, so each branch's updateTrackingCount receives the
        // state left by earlier calls.
        Set<BranchInfo> visited = new HashSet<>();
        // compute tracking counts of the remotes
        for (RemoteInfo remoteInfo : this.remotesMap.values()) {
            remoteInfo.updateTrackingCount(visited);
        }
    }

    private void addBranches(Git git) throws GitAPIException {
        // ListMode.ALL returns local and remote-tracking branches together; addBranch tells them
        // apart.
        List<Ref> allRefs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
        for (Ref ref : allRefs) {
            addBranch(git.getRepository(), ref);
        }
    }

    private void addShortBranchNames() {
        // Add short names as mapping keys; local short names shadow remote short names
        for (BranchInfo branchInfo : new ArrayList<>(this.allBranchesMap.values())) {
            String shortName = branchInfo.getLocalBranchName();
            BranchInfo existing = this.allBranchesMap.get(shortName);
            if (existing == null || isLocalShadowingRemote(branchInfo, existing))
                this.allBranchesMap.put(shortName, branchInfo);
        }
    }

    private boolean isLocalShadowingRemote(BranchInfo branchInfo, BranchInfo oldBranchInfo) {
        if (!branchInfo.isRemote() && oldBranchInfo.isRemote())
            return true;

        return false;
    }

    private void addBranch(Repository repository, Ref ref) {
        // A branch counts as remote exactly when BranchInfo reports a remote name.
        BranchInfo branchInfo = new BranchInfo(repository, ref.getName());
        String remoteName = branchInfo.getRemoteName();
        if (remoteName != null) {
            // remote ref
            RemoteInfo remoteInfo = provideRemote(remoteName);
            branchInfo.setRemote(remoteInfo);
        }
        else {
            // local ref
            this.localBranches.add(branchInfo);
        }

        // Keyed by qualified name; a second ref with the same qualified name replaces the first.
        this.allBranchesMap.put(branchInfo.getQualifiedName(), branchInfo);
    }

    /**
     * Get-or-create, so every branch of one remote shares a single RemoteInfo.
     */
    private RemoteInfo provideRemote(String remoteName) {
        RemoteInfo remote = this.remotesMap.get(remoteName);
        if (remote == null) {
            remote = new RemoteInfo(remoteName);
            this.remotesMap.put(remoteName, remote);
        }
        return remote;
    }

    public List<BranchInfo> getLocalBranches() {
        return this.localBranches;
    }

    public List<BranchInfo> getRemoteBranches() {
        return this.remoteBranches;
    }

    public List<BranchInfo> getAllBranches() {
        return this.allBranches;
    }

    public List<RemoteInfo> getRemotes() {
        return this.remotes;
    }

    /**
     * Accepts a qualified name or a short name registered by addShortBranchNames.
     */
    public BranchInfo getBranch(String branchName) {
        return this.allBranchesMap.get(branchName);
    }

    /**
     * Tries a direct lookup first, then resolves refId through the repository and follows symbolic
     * targets: if "HEAD" is not a key, the ref found for it is checked by name and then its
     * target, until a known branch appears or a non-symbolic ref ends the chain with null.
     */
    public BranchInfo findBranch(Repository repository, String refId) throws IOException {
        BranchInfo branch = getBranch(refId);
        if (branch != null)
            return branch;

        // Maybe it is a symbolic ref with a symbolic target - e.g. HEAD eventually having origin/master as target
        Ref ref = repository.findRef(refId);

        while (ref != null) {
            refId = ref.getName();
            branch = getBranch(refId);
            if (branch != null)
                return branch;
            ref = ref.isSymbolic() ? ref.getTarget() : null;
        }

        return null;
    }

    public RemoteInfo getRemote(String remoteName) {
        return this.remotesMap.get(remoteName);
    }

    /**
     * @return the branch the HEAD is pointing at or <code>null</code> if not existing
     */
    public BranchInfo getHeadBranch() {
        return this.headBranch;
    }

    public String getRawHead() {
        return this.rawHead;
    }
}
