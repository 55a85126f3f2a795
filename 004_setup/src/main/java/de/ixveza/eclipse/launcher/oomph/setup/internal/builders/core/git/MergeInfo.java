/*
 * Measures how two commits diverge through their merge base. create parses both ids in one RevWalk
 * that keeps no commit bodies. The constructor uses that walk first to find a merge base and then,
 * after a reset, to count each side's commits back to it. With no common history both counts stay
 * -1.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import de.ixveza.eclipse.launcher.utils.CloseableWrapper;

import java.io.IOException;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class MergeInfo {
    private final RevCommit localCommit;
    private final RevCommit remoteCommit;
    private final RevCommit mergeBase;
    private final int aheadCount;
    private final int behindCount;

    private MergeInfo(RevWalk revWalk, RevCommit localCommit, RevCommit remoteCommit)
            throws MissingObjectException, IncorrectObjectTypeException, IOException {
        this.localCommit = localCommit;
        this.remoteCommit = remoteCommit;
        this.mergeBase = findMergeBase(revWalk);

        int aheadCount = -1;
        int behindCount = -1;
        if(this.mergeBase != null) {
            // The reset is needed because findMergeBase used up the walk and left the merge-base
            // filter set; ALL restores plain traversal for counting.
            revWalk.reset();
            revWalk.setRevFilter(RevFilter.ALL);
            // Counts commits reachable from the start but not from the merge base: local two past
            // the base and remote three past it give ahead 2, behind 3 and distance 5.
            aheadCount = RevWalkUtils.count(revWalk, this.localCommit, this.mergeBase);
            behindCount = RevWalkUtils.count(revWalk, this.remoteCommit, this.mergeBase);
        }
        this.aheadCount = aheadCount;
        this.behindCount = behindCount;
    }

    private RevCommit findMergeBase(RevWalk revWalk) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        revWalk.setRevFilter(RevFilter.MERGE_BASE);
        revWalk.markStart(localCommit);
        revWalk.markStart(remoteCommit);
        // Returns the first merge base, or null when the histories share no commit.
        return revWalk.next();
    }

    public RevCommit getMergeBase() {
        return mergeBase;
    }

    public int getAheadCount() {
        return aheadCount;
    }

    public int getBehindCount() {
        return behindCount;
    }

    public int getDistance() {
        return aheadCount + behindCount;
    }

    public static MergeInfo create(final Repository repository, final String localCommit, final String remoteCommit) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        return create(repository, ObjectId.fromString(localCommit), ObjectId.fromString(remoteCommit));
    }

    public static MergeInfo create(final Repository repository, final ObjectId localCommit, final ObjectId remoteCommit) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // The wrapper closes the RevWalk. IOExceptions pass through unchanged, and any other
        // exception, such as one thrown on close, is wrapped in an IOException.
        try(CloseableWrapper<RevWalk> revWalkCloseable = GitCloneTaskBuilder.wrap(createRevWalk(repository))) {
            RevWalk revWalk = revWalkCloseable.getValue();
            return new MergeInfo(revWalk, revWalk.parseCommit(localCommit), revWalk.parseCommit(remoteCommit));
        } catch(IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static RevWalk createRevWalk(Repository repository) {
        final RevWalk walk = new RevWalk(repository);
        // Only the commit graph is needed, so commit message bodies are not kept.
        walk.setRetainBody(false);
        return walk;
    }
}
