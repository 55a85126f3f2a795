package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.git;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.Test;

/**
 * The remote branch the Git clone task of an export names, on repositories made here.
 */
public class GitRemoteAnalyzerTest {

	@Test
	public void theUpstreamOfTheHeadElseTheRemoteBranchOfTheSameName() throws Exception {
		File folder = new File("target/git" + System.nanoTime()).getAbsoluteFile();
		try (Git origin = Git.init().setDirectory(new File(folder, "origin")).setInitialBranch("master").call()) {
			origin.commit().setMessage("first").setAllowEmpty(true).call();
			origin.branchCreate().setName("dev").call();
		}
		try (Git clone = Git.cloneRepository().setURI(new File(folder, "origin").toURI().toString()).setDirectory(new File(folder, "clone")).call();
				GitRemoteAnalyzer analyzer = new GitRemoteAnalyzer(clone.getRepository())) {
			assertEquals("refs/remotes/origin/master", analyzer.getBestRemoteBranch().getQualifiedName());
			// a local branch without an upstream: the remote branch of its name
			clone.checkout().setCreateBranch(true).setName("dev").call();
			assertEquals("refs/remotes/origin/dev", analyzer.getBestRemoteBranch().getQualifiedName());
		}
	}
}
