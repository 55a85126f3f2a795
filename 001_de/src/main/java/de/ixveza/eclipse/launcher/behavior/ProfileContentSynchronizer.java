/*
 * Turns a profile's setup file into an HTML summary that is stored as the profile's content
 * description. synchronizeProfileContent parses the file, finds the ProfileDescription element,
 * and asks each of five category handlers, in list order, to find its categories child by id. A
 * found category becomes a div holding an h3 headline from its name attribute and a ul with one li
 * per child element, filled from that element's keyed attributes; absent categories add nothing.
 * Every text taken from the file passes through escapeHtml before it is appended.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ProfileContentSynchronizer {

	/**
	 * The order here is the order of sections in the output; initHandlers fills it once, from the
	 * constructor.
	 */
	private List<ProfileContentHandler> contentHandlers;
	private Profile profile;

	public ProfileContentSynchronizer(Profile profile) {
		this.profile = profile;
		initHandlers();
	}

	private void initHandlers() {
		this.contentHandlers = new ArrayList<ProfileContentHandler>();
		this.contentHandlers.add(new InstalledSoftwareHandler());
		this.contentHandlers.add(new RepositoriesHandler());
		this.contentHandlers.add(new ProjectsHandler());
		this.contentHandlers.add(new WorkingSetsHandler());
		this.contentHandlers.add(new TaskRepositoriesHandler());
	}

	/**
	 * Overwrites the description even when nothing matched, e.g. a file with no ProfileDescription
	 * yields an empty string. Exceptions from parsing or querying propagate before the setter runs
	 * and leave the old description in place.
	 */
	public void synchronizeProfileContent(File setupFile) throws Exception {
		XmlHelper xmlHelper = new XmlHelper(setupFile);
		StringBuilder build = new StringBuilder();
		buildCategories(xmlHelper, build);
		this.profile.setContentDescription(build.toString());
	}

	private void buildCategories(XmlHelper xmlHelper, StringBuilder builder) throws Exception {
		Node profileDescriptionNode = xmlHelper.queryAny(XmlHelper.anyOfType("profiles.index:ProfileDescription"));
		if (profileDescriptionNode != null) {
			for (ProfileContentHandler handler : this.contentHandlers) {
				// Only the single node that queryAny returns for an id is rendered.
				Node categoryNode = descriptionCategoryById(xmlHelper, profileDescriptionNode, handler.getId());
				if (categoryNode != null) {
					handler.handle(xmlHelper, categoryNode, builder);
				}
			}
		}

	}

	private Node descriptionCategoryById(XmlHelper xmlHelper, Node profileDescriptionNode, String categoryId) throws Exception {
		// MessageFormat treats a doubled quote as one literal quote, so the id requirements yields
		// the path categories[@id='requirements'].
		return xmlHelper.queryAny(profileDescriptionNode, MessageFormat.format("categories[@id=''{0}'']", categoryId));
	}

	/**
	 * escapeHtml passes null through, and StringBuilder writes a null String as the text null, so
	 * a null name shows up that way in the headline.
	 */
	private static void headline(String headline, StringBuilder build) {
		build.append("<h3>").append(escapeHtml(headline)).append("</h3>");
	}

	/**
	 * Escapes the five characters that are significant in HTML text and attribute values. Null is
	 * returned as null. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Sized to the input; each escaped character grows the buffer by up to five more chars.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static void startContentContainer(StringBuilder build) {
		build.append("<div class=\"content-container\">");
	}

	private static void endContentContainer(StringBuilder build) {
		build.append("</div>");
	}

	/**
	 * Template for one category section: handle writes the container and headline around doHandle,
	 * so subclasses emit only the body and must leave its tags balanced.
	 */
	private abstract class ProfileContentHandler {

		protected void handle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			startContentContainer(builder);
			headline(getDescriptionCategoryName(descriptionCategoryNode), builder);
			doHandle(xmlHelper, descriptionCategoryNode, builder);
			endContentContainer(builder);
		}

		protected abstract void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder build) throws Exception;

		protected String attributeValueForKey(XmlHelper xmlHelper, Node descriptionElement, String key) throws Exception {
			// Finds the attributes child whose key matches and returns its value attribute, or
			// null when there is no such child. The same doubled-quote rule applies, e.g. key
			// version gives attributes[@key='version'].
			Node attributeNode = xmlHelper.queryAny(descriptionElement, MessageFormat.format("attributes[@key=''{0}'']", key));
			if (attributeNode != null) {
				return XmlHelper.attribute(attributeNode, "value");
			}
			return null;
		}

		protected List<Node> getDescriptionElementNodes(XmlHelper xmlHelper, Node descriptionCategoryNode) throws Exception {
			// The path * selects every child element whatever its name, so each child becomes one
			// list item; a child without the expected keys still yields an empty li.
			return xmlHelper.query(descriptionCategoryNode, "*");
		}

		public abstract String getId();

		protected void endList(StringBuilder builder) {
			builder.append("</ul>");
		}

		protected void beginList(StringBuilder builder) {
			builder.append("<ul>");
		}

		protected void endListItem(StringBuilder build) {
			build.append("</li>");
		}

		protected void startListItem(StringBuilder build) {
			build.append("<li>");
		}

		protected String getDescriptionCategoryName(Node descriptionCategoryNode) {
			return XmlHelper.attribute(descriptionCategoryNode, "name");
		}
	}

	/**
	 * Lists installed software as name, provider and version, e.g. displayName Foo, provider Acme
	 * and version 1.2 give Foo, by Acme, followed by a version label holding 1.2. Each part is
	 * skipped when empty, so a missing name leaves the item starting with the separator.
	 */
	private class InstalledSoftwareHandler extends ProfileContentHandler {

		@Override
		public void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			beginList(builder);
			for (Node requirement : getDescriptionElementNodes(xmlHelper, descriptionCategoryNode)) {
				startListItem(builder);
				addInstalledSoftwareItem(xmlHelper, requirement, builder);
				endListItem(builder);
			}
			endList(builder);
		}

		private void addInstalledSoftwareItem(XmlHelper xmlHelper, Node requirement, StringBuilder build) throws Exception {
			String displayName = attributeValueForKey(xmlHelper, requirement, ProfileContentConstants.RequirementsCategory.KEY_DISPLAY_NAME);
			if (!Commons.isEmpty(displayName)) {
				build.append(escapeHtml(displayName));
			}
			String provider = attributeValueForKey(xmlHelper, requirement, ProfileContentConstants.RequirementsCategory.KEY_PROVIDER);
			if (!Commons.isEmpty(provider)) {
				build.append(", by ").append(escapeHtml(provider));
			}
			String version = attributeValueForKey(xmlHelper, requirement, ProfileContentConstants.RequirementsCategory.KEY_VERSION);
			if (!Commons.isEmpty(version)) {
				build.append(", ");
				build.append("<span class=\"label label-version\">").append(escapeHtml(version)).append("</span>");
			}
		}

		@Override
		public String getId() {
			return ProfileContentConstants.RequirementsCategory.ID;
		}

	}

	/**
	 * Lists source-control repositories by remote URI, followed by a type label and an optional
	 * remote/branch label.
	 */
	private class RepositoriesHandler extends ProfileContentHandler {

		@Override
		protected void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			beginList(builder);
			for (Node repository : getDescriptionElementNodes(xmlHelper, descriptionCategoryNode)) {
				startListItem(builder);
				addRepositoryItem(xmlHelper, repository, builder);
				endListItem(builder);
			}
			endList(builder);
		}

		private void addRepositoryItem(XmlHelper xmlHelper, Node repository, StringBuilder builder) throws Exception {
			String remoteURI = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.SCMRepositoriesCategory.KEY_REMOTE_URI);
			if (!Commons.isEmpty(remoteURI)) {
				builder.append(escapeHtml(remoteURI));
			}
			String scmType = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.SCMRepositoriesCategory.KEY_SCM_TYPE);
			if (!Commons.isEmpty(scmType)) {
				// The lower-cased type becomes part of the CSS class, e.g. Git gives
				// label-scm-git, while the label text keeps the original case.
				builder.append(" <span class=\"label label-scm-").append(escapeHtml(scmType.toLowerCase())).append("\">").append(escapeHtml(scmType)).append("</span>");
			}
			String remoteName = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.SCMRepositoriesCategory.KEY_REMOTE_NAME);
			String branch = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.SCMRepositoriesCategory.KEY_REMOTE_BRANCH);
			// Shown when either value is present: origin and main give (origin/main), only origin
			// gives (origin/), only main gives (main). The span carries the git classes whatever
			// the scmType.
			if (!Commons.isEmpty(remoteName) || !Commons.isEmpty(branch)) {
				builder.append(" <span class=\"label label-scm-git label-scm-branch\">(");
				if (!Commons.isEmpty(remoteName)) {
					builder.append(escapeHtml(remoteName)).append("/");
				}
				if (!Commons.isEmpty(branch)) {
					builder.append(escapeHtml(branch));
				}
				builder.append(")").append("</span>");
			}
		}

		@Override
		public String getId() {
			return ProfileContentConstants.SCMRepositoriesCategory.ID;
		}

	}

	/**
	 * Lists each project by its name attribute only.
	 */
	private class ProjectsHandler extends ProfileContentHandler {

		@Override
		protected void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			beginList(builder);
			for (Node project : getDescriptionElementNodes(xmlHelper, descriptionCategoryNode)) {
				startListItem(builder);
				addProjectItem(xmlHelper, project, builder);
				endListItem(builder);
			}
			endList(builder);
		}

		private void addProjectItem(XmlHelper xmlHelper, Node project, StringBuilder builder) throws Exception {
			String projectName = attributeValueForKey(xmlHelper, project, ProfileContentConstants.ProjectsCategory.KEY_NAME);
			if (!Commons.isEmpty(projectName)) {
				builder.append(escapeHtml(projectName));
			}
		}

		@Override
		public String getId() {
			return ProfileContentConstants.ProjectsCategory.ID;
		}

	}

	/**
	 * Lists each working set by its name attribute only; projects use the same key value.
	 */
	private class WorkingSetsHandler extends ProfileContentHandler {

		@Override
		protected void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			beginList(builder);
			for (Node workingSet : getDescriptionElementNodes(xmlHelper, descriptionCategoryNode)) {
				startListItem(builder);
				addWorkingSetItem(xmlHelper, workingSet, builder);
				endListItem(builder);
			}
			endList(builder);
		}

		private void addWorkingSetItem(XmlHelper xmlHelper, Node workingSet, StringBuilder builder) throws Exception {
			String workingSetName = attributeValueForKey(xmlHelper, workingSet, ProfileContentConstants.WorkingSetsCategory.KEY_NAME);
			if (!Commons.isEmpty(workingSetName)) {
				builder.append(escapeHtml(workingSetName));
			}
		}

		@Override
		public String getId() {
			return ProfileContentConstants.WorkingSetsCategory.ID;
		}

	}

	/**
	 * Lists task repositories by URL plus a type label whose lower-cased type ends the CSS class,
	 * e.g. Bugs gives label-taskrepo-bugs.
	 */
	private class TaskRepositoriesHandler extends ProfileContentHandler {

		@Override
		protected void doHandle(XmlHelper xmlHelper, Node descriptionCategoryNode, StringBuilder builder) throws Exception {
			beginList(builder);
			for (Node repository : getDescriptionElementNodes(xmlHelper, descriptionCategoryNode)) {
				startListItem(builder);
				addTaskRepositoryItem(xmlHelper, repository, builder);
				endListItem(builder);
			}
			endList(builder);
		}

		private void addTaskRepositoryItem(XmlHelper xmlHelper, Node repository, StringBuilder builder) throws Exception {
			String repositoryURL = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.TaskRepositoriesCategory.KEY_REPOSITORY_URL);
			if (!Commons.isEmpty(repositoryURL)) {
				builder.append(escapeHtml(repositoryURL));
			}
			String repositoryType = attributeValueForKey(xmlHelper, repository, ProfileContentConstants.TaskRepositoriesCategory.KEY_REPOSITORY_TYPE);
			if (!Commons.isEmpty(repositoryType)) {
				builder.append(" <span class=\"label label-taskrepo-").append(escapeHtml(repositoryType.toLowerCase())).append("\">").append(escapeHtml(repositoryType)).append("</span>");
			}
		}

		@Override
		public String getId() {
			return ProfileContentConstants.TaskRepositoriesCategory.ID;
		}

	}

}
