/*
 * Stand-in for the vendor's platform server; a small server on 127.0.0.1 that keeps accounts,
 * tokens, profiles with their setup files and versions, features and logs in a data folder and
 * answers the launcher's REST, account, web page and update site requests from that data.
 */
package de.ixveza.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class PlatformServer {

	/** The account whose profiles are the default packages. */
	static final String PACKAGES_OWNER = "profiles@vendor.example";
	static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8", HTML = "text/html; charset=UTF-8",
			JSON = "application/json; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
	static final Set<String> PAGES = new HashSet<>(Arrays.asList("ehub", "terms", "privacy", "support", "changelog", "setupalmostdone",
			"setupready", "profileswelcome"));
	/** Profile keys the server sets itself; everything else a client sends is stored and echoed. */
	static final Set<String> OWN_KEYS = new HashSet<>(Arrays.asList("token", "parameters", "profileId", "version", "owner", "deleted", "installationCount",
			"sharedTime"));

	static class Account {
		String passwordHash, username, disabledDate, deleteDate;
		boolean extended;
		long created, firstStart;
		int usageCount;
		List<Map<String, String>> notifications = new ArrayList<>();
	}

	static class Version {
		int version;
		long updated;
		Map<String, String> props = new LinkedHashMap<>();
		/** File name of the setup under {@code setups/<profileId>/}, or null. */
		String setup;
	}

	static class StoredProfile {
		String owner;
		boolean deleted, featured;
		long installationCount, sharedTime;
		List<Version> versions = new ArrayList<>();

		Version latest() {
			return versions.get(versions.size() - 1);
		}
	}

	static class State {
		Map<String, Account> accounts = new LinkedHashMap<>();
		/** Session token to the email it is bound to ("" = anonymous). */
		Map<String, String> tokens = new HashMap<>();
		/** Temporary token to email. */
		Map<String, String> tempTokens = new HashMap<>();
		Map<String, StoredProfile> profiles = new LinkedHashMap<>();
		Map<String, Map<String, String>> features = new LinkedHashMap<>();
		/** The error report mode answered by log/config. */
		int errorReportState = 1;
	}

	/** A parsed request. */
	static class Req {
		String method, path, token, contentType;
		byte[] body;
		Map<String, String> headers, params = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
	}

	/** Any status code, also those NanoHTTPD has no constant for (428). */
	static class Code implements Response.IStatus {
		final int code;

		Code(int code) {
			this.code = code;
		}

		@Override
		public String getDescription() {
			return code + (code < 300 ? " OK" : " Status " + code);
		}

		@Override
		public int getRequestStatus() {
			return code;
		}
	}

	private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private final Gson compact = new GsonBuilder().disableHtmlEscaping().create();
	private final File dataDir;
	private final NanoHTTPD http;
	private State state;
	/** Pending OAuth logins: state to the email once the browser step is done (null before). */
	private final Map<String, String> oauth = new HashMap<>();
	private final Map<String, String> oauthServices = new HashMap<>();

	public PlatformServer(int port, File dataDir) {
		this.dataDir = dataDir;
		this.http = new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession session) {
				return PlatformServer.this.serve(session);
			}

			@Override
			protected boolean useGzipWhenAccepted(Response r) {
				return false;
			}
		};
	}

	public static void main(String[] args) throws IOException {
		PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Platform server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ with data in " + args[1]);
	}

	public void start() throws IOException {
		dataDir.mkdirs();
		File file = new File(dataDir, "state.json");
		if (file.isFile()) {
			state = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class);
		} else {
			state = new State();
			seed();
		}
		http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
	}

	public int getPort() {
		return http.getListeningPort();
	}

	// ---------------------------------------------------------------- state

	private void seed() throws IOException {
		String[][] packages = { { "epp-package-java", "Eclipse IDE for Java Developers", "Java IDE with Git, Maven and Gradle" },
				{ "epp-package-jee", "Eclipse IDE for Enterprise Java Developers", "Java EE, web and JavaScript tools" },
				{ "epp-package-cpp", "Eclipse IDE for C/C++ Developers", "C/C++ development tools" } };
		// the ids in the form the launcher keeps them (IdGenerator.htmlId), the package's unit as the requirement
		for (String[] p : packages) {
			Map<String, String> props = props("displayName", p[1], "subline", p[2], "longDescription", p[2] + ".", "icon", "", "private", "false",
					"executableName", "eclipse", "categories", "package");
			createProfile(p[0], PACKAGES_OWNER, props, false);
			// a project as the client's export writes one: a p2 requirement and one stream
			storeSetup(p[0], state.profiles.get(p[0]), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<setup:Project xmi:version=\"2.0\""
					+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:setup=\"http://www.eclipse.org/oomph/setup/1.0\" xmlns:setup.p2=\"http://www.eclipse.org/oomph/setup/p2/1.0\" name=\""
					+ p[0] + "\" label=\"" + p[1] + "\">\n  <setupTask xsi:type=\"setup.p2:P2Task\">\n    <requirement name=\"" + p[0].replace('-', '.')
					+ "\"/>\n  </setupTask>\n  <stream name=\"master\"/>\n</setup:Project>\n").getBytes(StandardCharsets.UTF_8));
		}
		state.features.put("java", props("key", "java", "category", "language", "title", "Java", "imgLocation", "", "active", "true",
				"requiredFeatures", "[]", "conflictingFeatures", "[]"));
		state.features.put("maven", props("key", "maven", "category", "build", "title", "Maven", "imgLocation", "", "active", "true",
				"requiredFeatures", "[java]", "conflictingFeatures", "[]"));
		createProfile("featured-java-maven", PACKAGES_OWNER, props("displayName", "Java with Maven", "private", "false", "categories", "",
				"upstreamId", "epp-package-java", "features", "java-maven"), true);
		save();
	}

	private void save() throws IOException {
		Files.write(new File(dataDir, "state.json").toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
	}

	private void append(String log, Map<String, ?> record) throws IOException {
		File file = new File(dataDir, "log/" + log + ".log");
		file.getParentFile().mkdirs();
		Map<String, Object> line = new LinkedHashMap<>();
		line.put("time", System.currentTimeMillis());
		line.putAll(record);
		Files.write(file.toPath(), (compact.toJson(line) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	private StoredProfile createProfile(String id, String owner, Map<String, String> props, boolean featured) {
		StoredProfile sp = new StoredProfile();
		sp.owner = owner;
		sp.featured = featured;
		sp.sharedTime = System.currentTimeMillis();
		Version v = new Version();
		v.version = 1;
		v.updated = sp.sharedTime;
		v.props.putAll(props);
		sp.versions.add(v);
		state.profiles.put(id, sp);
		return sp;
	}

	/** Keeps a setup: on the latest version while it has none, else as a new version when it differs. */
	private void storeSetup(String id, StoredProfile sp, byte[] content) throws IOException {
		Version v = sp.latest();
		if (v.setup != null) {
			if (Arrays.equals(content, setupBytes(id, v))) {
				return;
			}
			v = newVersion(sp);
		}
		v.setup = v.version + ".setup";
		v.updated = System.currentTimeMillis();
		File file = new File(dataDir, "setups/" + id + "/" + v.setup);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private Version newVersion(StoredProfile sp) {
		Version last = sp.latest(), v = new Version();
		v.version = last.version + 1;
		v.updated = System.currentTimeMillis();
		v.props.putAll(last.props);
		v.setup = last.setup;
		sp.versions.add(v);
		return v;
	}

	private byte[] setupBytes(String id, Version v) throws IOException {
		return Files.readAllBytes(new File(dataDir, "setups/" + id + "/" + v.setup).toPath());
	}

	private String email(Req r) {
		String email = r.token == null ? null : state.tokens.get(r.token);
		return email == null ? "" : email;
	}

	private boolean mayRead(StoredProfile sp, String email) {
		Map<String, String> p = sp.latest().props;
		String visibility = p.get("visibility");
		return sp.owner.equals(email) || "PUBLIC".equals(visibility)
				|| visibility == null && !"true".equals(p.get("private"))
				|| "SHARED".equals(visibility) && !email.isEmpty() && Arrays.asList(String.valueOf(p.get("accessAllowedFor")).split("[,;\\s]+")).contains(email);
	}

	/** 0 when the requester owns the profile, else 401 (anonymous) or 403. */
	private int ownerDenied(StoredProfile sp, Req r) {
		String email = email(r);
		return sp.owner.equals(email) ? 0 : email.isEmpty() ? 401 : 403;
	}

	private Map<String, String> toForm(String id, StoredProfile sp, Version v) {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("profileId", id);
		form.putAll(v.props);
		form.put("version", String.valueOf(v.version));
		form.put("owner", sp.owner);
		form.put("deleted", String.valueOf(sp.deleted));
		form.put("installationCount", String.valueOf(sp.installationCount));
		form.put("sharedTime", String.valueOf(sp.sharedTime));
		return form;
	}

	private Map<String, String> featureForm(Map<String, String> feature) {
		Map<String, String> form = new LinkedHashMap<>(feature);
		form.putIfAbsent("requiredFeatures", "[]");
		form.putIfAbsent("conflictingFeatures", "[]");
		return form;
	}

	private Account account(String email, boolean create) {
		Account account = state.accounts.get(email);
		if (account == null && create) {
			account = new Account();
			account.created = System.currentTimeMillis();
			state.accounts.put(email, account);
		}
		return account;
	}

	private String bind(Req r, String email) {
		if (r.token != null && !r.token.isEmpty()) {
			state.tokens.put(r.token, email);
		}
		Account account = account(email, true);
		return encode(props("email", email, "extendedFunctinality", String.valueOf(account.extended)));
	}

	// ---------------------------------------------------------------- dispatch

	private Response serve(NanoHTTPD.IHTTPSession session) {
		try {
			Req r = parse(session);
			Response response;
			synchronized (this) {
				response = route(r);
			}
			return r.method.equals("HEAD") ? NanoHTTPD.newFixedLengthResponse(response.getStatus(), response.getMimeType(), "") : response;
		} catch (Exception e) {
			e.printStackTrace();
			return respond(500, TEXT, String.valueOf(e));
		}
	}

	private Req parse(NanoHTTPD.IHTTPSession session) throws IOException {
		Req r = new Req();
		r.method = session.getMethod().name();
		r.path = session.getUri();
		r.headers = session.getHeaders();
		r.params.putAll(session.getParms());
		String length = r.headers.get("content-length");
		r.body = new byte[length == null ? 0 : Integer.parseInt(length)];
		InputStream in = session.getInputStream();
		for (int read = 0, n; read < r.body.length && (n = in.read(r.body, read, r.body.length - read)) > 0; read += n) {
		}
		r.contentType = String.valueOf(r.headers.get("content-type"));
		String text = new String(r.body, StandardCharsets.UTF_8).trim();
		if (r.contentType.startsWith("multipart/")) {
			parseMultipart(r);
		} else if (r.contentType.contains("json") && text.startsWith("{")) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
				r.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
		} else if (!r.contentType.contains("json")) {
			parseForm(text, r.params);
		}
		r.token = r.params.get("token");
		String auth = r.headers.get("authorization");
		if ((r.token == null || r.token.isEmpty()) && auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			r.token = pair.substring(0, pair.indexOf(':') < 0 ? pair.length() : pair.indexOf(':'));
		}
		return r;
	}

	private void parseMultipart(Req r) {
		String boundary = r.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(r.body, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length;
			if (from + 2 > r.body.length || r.body[from] == '-' && r.body[from + 1] == '-') {
				return;
			}
			int next = indexOf(r.body, delimiter, from);
			int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				return;
			}
			String headers = new String(r.body, from, headerEnd - from, StandardCharsets.UTF_8);
			int end = next >= 2 && r.body[next - 2] == '\r' && r.body[next - 1] == '\n' ? next - 2 : next;
			// The launcher's own writer (the one sending a 'parameters' part) puts an empty line
			// before the closing delimiter; it is not part of the last file.
			boolean closing = next + delimiter.length + 1 < r.body.length && r.body[next + delimiter.length] == '-';
			if (closing && r.params.containsKey("parameters") && end >= headerEnd + 6 && r.body[end - 2] == '\r' && r.body[end - 1] == '\n') {
				end -= 2;
			}
			byte[] content = Arrays.copyOfRange(r.body, headerEnd + 4, Math.max(headerEnd + 4, end));
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=")) {
				r.files.put(name, content);
			} else if (name.equals("parameters")) {
				r.params.put(name, "");
				parseForm(new String(content, StandardCharsets.UTF_8).trim(), r.params);
			} else {
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Response route(Req r) throws Exception {
		String path = r.path;
		if (path.equals("/")) {
			return page("Profiles", "<p>Platform server stand-in.</p><p><a href=\"/profiles/ehub\">Shared profiles</a></p>");
		} else if (path.startsWith("/rest/")) {
			return rest(r, path.substring(6).split("/"));
		} else if (path.startsWith("/chckout/account/")) {
			return checkout(r, path.substring(17));
		} else if (path.startsWith("/update/")) {
			return updateSite(path.substring(8));
		} else if (path.equals("/oauth")) {
			return oauthPage(r);
		}
		return webPage(r);
	}

	private Response rest(Req r, String[] s) throws Exception {
		String path = String.join("/", s);
		if (path.startsWith("auth/")) {
			return auth(r, path.substring(5));
		} else if (s.length >= 6 && path.startsWith("secure/account/bymail/")) {
			return accountProfiles(r, s[3].toLowerCase(Locale.ROOT), s[4] + "/" + s[5]);
		} else if (s.length >= 5 && path.startsWith("secure/eclipse/profile/")) {
			return profile(r, s[3], String.join("/", Arrays.copyOfRange(s, 4, s.length)));
		} else if (path.equals("secure/featured/match")) {
			return featuredMatch(r);
		} else if (path.startsWith("secure/feature/")) {
			return feature(r, path.substring(15));
		} else if (path.startsWith("statistics/launcher/")) {
			return statistics(r, s);
		} else if (path.startsWith("log/")) {
			return log(r, path.substring(4));
		}
		return respond(404, TEXT, "Unknown resource " + path);
	}

	// ---------------------------------------------------------------- sign-in and account (stand-ins)

	private Response auth(Req r, String op) throws Exception {
		String email = lower(r.params.get("email"));
		// a sign-in binds the session token it carries, so the platform refuses one without a known token
		if (op.matches("login|login/temp|oauth/redirect|oauth/login") && (r.token == null || !state.tokens.containsKey(r.token))) {
			return respond(401, TEXT, "No session token.");
		}
		switch (op) {
		case "token":
			if (r.token == null || !state.tokens.containsKey(r.token)) {
				r.token = UUID.randomUUID().toString().replace("-", "");
				state.tokens.put(r.token, "");
				save();
			}
			return form(props("token", r.token, "email", state.tokens.get(r.token)));
		case "login": {
			Account account = state.accounts.get(email);
			if (account == null || account.passwordHash == null || !account.passwordHash.equals(hash(r.params.get("password")))) {
				return respond(403, TEXT, "Wrong email or password.");
			}
			String response = bind(r, email);
			save();
			return respond(200, FORM, response);
		}
		case "register/account":
			if (email == null || !email.contains("@") || empty(r.params.get("password"))) {
				return respond(403, TEXT, "Invalid email or password.");
			} else if (state.accounts.containsKey(email)) {
				return respond(428, TEXT, "An account with this email already exists.");
			}
			Account created = account(email, true);
			created.passwordHash = hash(r.params.get("password"));
			created.username = r.params.get("username");
			save();
			return form(props("email", email));
		case "register/restore":
			append("restore", props("email", email, "known", String.valueOf(state.accounts.containsKey(email))));
			return respond(200, TEXT, email == null ? "" : email);
		case "oauth/redirect": {
			String oauthState = UUID.randomUUID().toString().replace("-", "");
			oauth.put(oauthState, null);
			oauthServices.put(oauthState, String.valueOf(r.params.get("service")));
			return form(props("redirect", "http://127.0.0.1:" + getPort() + "/oauth?state=" + oauthState, "state", oauthState));
		}
		case "oauth/login": {
			String oauthState = String.valueOf(r.params.get("state"));
			long end = System.currentTimeMillis() + 10 * 60_000;
			while (oauth.containsKey(oauthState) && oauth.get(oauthState) == null && System.currentTimeMillis() < end) {
				wait(1000);
			}
			if (!oauth.containsKey(oauthState)) {
				return respond(404, TEXT, "Unknown OAuth state.");
			} else if (oauth.get(oauthState) == null) {
				return respond(408, TEXT, "The OAuth login was not completed in time.");
			}
			String response = bind(r, oauth.remove(oauthState));
			oauthServices.remove(oauthState);
			save();
			return respond(200, FORM, response);
		}
		case "token/temp":
			if (email(r).isEmpty()) {
				return respond(401, TEXT, "Not logged in.");
			}
			String temp = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			state.tempTokens.put(temp, email(r));
			save();
			return form(props("token", temp));
		case "login/temp": {
			String owner = state.tempTokens.remove(String.valueOf(r.params.get("tmpToken")));
			if (owner == null) {
				return respond(403, TEXT, "Unknown temporary token.");
			}
			String response = bind(r, owner);
			save();
			return respond(200, FORM, response);
		}
		case "account/extended": {
			String accountEmail = email(r).isEmpty() ? email : email(r);
			Account account = accountEmail == null ? null : state.accounts.get(accountEmail);
			return account == null ? respond(401, TEXT, "Not logged in.") : form(props("extendedFunctinality", String.valueOf(account.extended)));
		}
		}
		return respond(404, TEXT, "Unknown resource auth/" + op);
	}

	private Response checkout(Req r, String op) throws IOException {
		String email = email(r);
		Account account = email.isEmpty() ? null : state.accounts.get(email);
		JsonObject json = new JsonObject();
		if (account == null) {
			json.addProperty("errorType", "INVALID_TOKEN");
			return respond(400, JSON, json.toString());
		}
		switch (op) {
		case "accountDisabledDetails":
			if (account.disabledDate == null) {
				json.addProperty("errorType", "ACCOUNT_NOT_DISABLED");
				return respond(400, JSON, json.toString());
			}
			json.addProperty("deleteDate", account.deleteDate);
			json.addProperty("disabledDate", account.disabledDate);
			break;
		case "markForDeletion":
			LocalDateTime now = LocalDateTime.now().withNano(0);
			account.disabledDate = now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			account.deleteDate = now.plusDays(30).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			json.addProperty("disabled", true);
			json.addProperty("disabledDate", account.disabledDate);
			json.addProperty("deleteDate", account.deleteDate);
			break;
		case "reactivate":
			account.disabledDate = account.deleteDate = null;
			json.addProperty("disabled", false);
			json.addProperty("email", email);
			json.addProperty("token", r.token);
			break;
		default:
			return respond(404, JSON, "{}");
		}
		save();
		return respond(200, JSON, json.toString());
	}

	private Response oauthPage(Req r) throws IOException {
		String oauthState = String.valueOf(r.params.get("state"));
		if (!oauth.containsKey(oauthState)) {
			return respond(404, HTML, "<html><body><p>Unknown or finished sign-in.</p></body></html>");
		}
		String email = lower(r.params.get("email"));
		if (empty(email)) {
			email = oauthServices.get(oauthState).toLowerCase(Locale.ROOT) + ".user@oauth.example";
		}
		account(email, true);
		oauth.put(oauthState, email);
		save();
		notifyAll();
		return page("Signed in", "<p>Signed in as " + esc(email) + ". You can return to the launcher.</p>");
	}

	// ---------------------------------------------------------------- profiles

	private Response accountProfiles(Req r, String email, String op) throws IOException {
		String requester = email(r);
		if (op.equals("ownedProfiles/all")) {
			StringBuilder lines = new StringBuilder();
			for (Map.Entry<String, StoredProfile> e : state.profiles.entrySet()) {
				StoredProfile sp = e.getValue();
				if (sp.owner.equals(email) && !sp.featured && (email.equals(requester) || !sp.deleted && mayRead(sp, requester))) {
					lines.append(encode(toForm(e.getKey(), sp, sp.latest()))).append('\n');
				}
			}
			return respond(200, FORM, lines.toString());
		} else if (op.equals("ownedProfiles/create")) {
			if (!email.equals(requester)) {
				return respond(requester.isEmpty() ? 401 : 403, TEXT, "Only the account itself may create its profiles.");
			}
			// an id of at most six letters and digits, as the launcher takes it from a shared link
			String id;
			do {
				id = "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 5);
			} while (state.profiles.containsKey(id));
			StoredProfile sp = createProfile(id, email, clientProps(r), false);
			save();
			return form(toForm(id, sp, sp.latest()));
		}
		return respond(404, TEXT, "Unknown resource " + op);
	}

	private Response profile(Req r, String id, String op) throws Exception {
		StoredProfile sp = state.profiles.get(id);
		if (sp == null) {
			return respond(404, TEXT, "Unknown profile " + id);
		}
		if (op.equals("install")) {
			if (!"false".equals(r.params.get("success"))) {
				sp.installationCount++;
			}
			append("installs", props("profileId", id, "identifier", r.params.get("identifier"), "success", r.params.get("success")));
			save();
			return respond(204, TEXT, "");
		}
		Version v = sp.latest();
		String versionParam = r.params.get("version");
		if (!empty(versionParam)) {
			v = sp.versions.stream().filter(x -> String.valueOf(x.version).equals(versionParam)).findFirst().orElse(null);
			if (v == null) {
				return respond(404, TEXT, "Unknown version " + versionParam + " of profile " + id);
			}
		}
		if (op.equals("get") || op.equals("versions") || op.equals("setup") && r.method.equals("GET")) {
			if (!mayRead(sp, email(r))) {
				return respond(403, TEXT, "No access to profile " + id);
			} else if (op.equals("get")) {
				return form(toForm(id, sp, v));
			} else if (op.equals("versions")) {
				List<Map<String, Object>> versions = new ArrayList<>();
				sp.versions.forEach(x -> versions.add(new LinkedHashMap<>(Map.of("version", x.version, "updated", x.updated))));
				return respond(200, JSON, compact.toJson(versions));
			}
			return setupDownload(r, id, v);
		}
		int denied = ownerDenied(sp, r);
		if (denied != 0) {
			return respond(denied, TEXT, "Only the owner may change profile " + id);
		}
		switch (op) {
		case "update":
			sp.latest().props.putAll(clientProps(r));
			break;
		case "updateMultiPart":
			Version next = newVersion(sp);
			next.props.putAll(clientProps(r));
			if (r.files.containsKey("setupFile")) {
				next.setup = null;
				storeSetup(id, sp, r.files.get("setupFile"));
			}
			break;
		case "setup":
			if (!r.method.equals("PUT") || r.files.isEmpty()) {
				return respond(400, TEXT, "A setup file is expected as multipart part 'file'.");
			}
			storeSetup(id, sp, r.files.containsKey("file") ? r.files.get("file") : r.files.values().iterator().next());
			break;
		case "delete":
			sp.deleted = true;
			save();
			return respond(204, TEXT, "");
		default:
			return respond(404, TEXT, "Unknown resource " + op);
		}
		save();
		return form(toForm(id, sp, sp.latest()));
	}

	private Response setupDownload(Req r, String id, Version v) throws Exception {
		if (v.setup == null) {
			return respond(204, TEXT, "");
		}
		byte[] content = setupBytes(id, v);
		String etag = "\"" + hex(MessageDigest.getInstance("MD5").digest(content)) + "\"";
		String lastModified = httpDate(v.updated);
		String since = r.headers.get("if-modified-since");
		Date sinceDate = null;
		try {
			sinceDate = since == null ? null : httpDateFormat().parse(since);
		} catch (java.text.ParseException e) {
			// an unreadable date does not make the request conditional
		}
		boolean unchanged = r.headers.containsKey("if-none-match") ? etag.equals(r.headers.get("if-none-match"))
				: sinceDate != null && v.updated / 1000 <= sinceDate.getTime() / 1000;
		Response response = unchanged ? respond(304, TEXT, "")
				: NanoHTTPD.newFixedLengthResponse(new Code(200), "application/octet-stream", new ByteArrayInputStream(content), content.length);
		response.addHeader("ETag", etag);
		response.addHeader("Last-Modified", lastModified);
		return response;
	}

	private Response featuredMatch(Req r) {
		Set<String> wanted = new HashSet<>(Arrays.asList(String.valueOf(r.params.get("features")).split("-")));
		String best = null;
		int bestSize = Integer.MAX_VALUE;
		for (Map.Entry<String, StoredProfile> e : state.profiles.entrySet()) {
			Map<String, String> p = e.getValue().latest().props;
			String keys = p.containsKey("features") ? p.get("features") : String.valueOf(p.get("tags"));
			Set<String> offered = new HashSet<>(Arrays.asList(keys.replaceAll("[\\[\\]\"]", "").split("[-,\\s]+")));
			if (e.getValue().featured && !e.getValue().deleted && offered.containsAll(wanted) && offered.size() < bestSize) {
				best = e.getKey();
				bestSize = offered.size();
			}
		}
		return best == null ? respond(204, TEXT, "") : form(toForm(best, state.profiles.get(best), state.profiles.get(best).latest()));
	}

	private Response feature(Req r, String op) throws IOException {
		if (!op.equals("fetchActive")) {
			return respond(404, TEXT, "Unknown resource feature/" + op);
		}
		List<String> entries = new ArrayList<>();
		for (Map<String, String> f : state.features.values()) {
			if ("true".equals(f.get("active"))) {
				entries.add(encode(featureForm(f)));
			}
		}
		return respond(200, JSON, compact.toJson(entries));
	}

	private Map<String, String> clientProps(Req r) {
		Map<String, String> props = new LinkedHashMap<>(r.params);
		props.keySet().removeAll(OWN_KEYS);
		return props;
	}

	// ---------------------------------------------------------------- analytics and logs (stand-ins)

	private Response statistics(Req r, String[] s) throws IOException {
		String op = s.length > 3 ? s[2] + "/" + s[3] : s[2];
		String requester = email(r);
		if (r.method.equals("GET") && s.length == 5 && (op.equals("usage/bymail") || op.equals("notifications/bymail"))) {
			String email = s[4].toLowerCase(Locale.ROOT);
			Account account = state.accounts.get(email);
			if (!email.equals(requester) || account == null) {
				return respond(requester.isEmpty() ? 401 : 403, TEXT, "Only the account itself may read its data.");
			} else if (op.startsWith("notifications")) {
				StringBuilder lines = new StringBuilder();
				account.notifications.forEach(n -> lines.append(encode(n)).append('\n'));
				return respond(200, FORM, lines.toString());
			}
			long uploads = state.profiles.values().stream().filter(p -> p.owner.equals(email) && !p.featured).count();
			Map<String, String> usage = props("usageCount", String.valueOf(account.usageCount), "uploadCount", String.valueOf(uploads));
			if (account.firstStart > 0) {
				usage.put("firstStartDate", String.valueOf(account.firstStart));
			}
			return form(usage);
		}
		Map<String, Object> record = new LinkedHashMap<>(clientProps(r));
		record.put("account", requester);
		String body = new String(r.body, StandardCharsets.UTF_8).trim();
		if (r.contentType.contains("json") || !r.contentType.contains("form") && body.length() > 0) {
			record.put("body", body);
		}
		append(op.replace('/', '-'), record);
		if (op.equals("usage")) {
			List<String> emails = new ArrayList<>();
			if (body.startsWith("[")) {
				JsonParser.parseString(body).getAsJsonArray().forEach(e -> emails.add(e.getAsJsonObject().has("email")
						? e.getAsJsonObject().get("email").getAsString() : requester));
			} else {
				emails.add(empty(r.params.get("email")) ? requester : r.params.get("email"));
			}
			for (String email : emails) {
				Account account = state.accounts.get(lower(email));
				if (account != null) {
					account.usageCount++;
					account.firstStart = account.firstStart == 0 ? System.currentTimeMillis() : account.firstStart;
				}
			}
			save();
		}
		return respond(200, TEXT, "");
	}

	private Response log(Req r, String op) throws IOException {
		if (op.equals("config")) {
			return form(props("state", String.valueOf(state.errorReportState)));
		} else if (!Arrays.asList("error", "error/automatic", "uninstall").contains(op)) {
			return respond(404, TEXT, "Unknown resource log/" + op);
		}
		Map<String, String> record = clientProps(r);
		record.put("account", email(r));
		append(op.replace('/', '-'), record);
		return respond(200, TEXT, "");
	}

	// ---------------------------------------------------------------- web pages and update site

	private Response updateSite(String path) throws IOException {
		File root = new File(dataDir, "update").getCanonicalFile(), file = new File(root, path).getCanonicalFile();
		if (file.isFile() && file.toPath().startsWith(root.toPath())) {
			Response response = NanoHTTPD.newFixedLengthResponse(new Code(200), "application/octet-stream", Files.newInputStream(file.toPath()),
					file.length());
			response.addHeader("Last-Modified", httpDate(file.lastModified()));
			return response;
		}
		return respond(404, TEXT, "Not on the update site: " + path);
	}

	private Response webPage(Req r) {
		String[] segments = r.path.replaceAll("^/+|/+$", "").split("/");
		String last = segments[segments.length - 1];
		StoredProfile sp = state.profiles.get(last);
		if (sp != null) {
			String tmpToken = r.params.get("tmpToken");
			String viewer = tmpToken == null || !state.tempTokens.containsKey(tmpToken) ? "" : state.tempTokens.get(tmpToken);
			if (!mayRead(sp, viewer)) {
				return page("Profile", "<p>This profile is private.</p>");
			}
			Map<String, String> p = sp.latest().props;
			String install = "/install?profileid=" + urlEncode(last) + (viewer.isEmpty() ? "" : "&tmpToken=" + urlEncode(tmpToken));
			return page(String.valueOf(p.get("displayName")), "<p>" + esc(p.get("subline")) + "</p><p>" + esc(p.get("longDescription"))
					+ "</p><p>Owner: " + esc(sp.owner) + " &middot; version " + sp.latest().version + " &middot; installed "
					+ sp.installationCount + " times" + (sp.deleted ? " &middot; deleted" : "") + "</p>"
					+ "<script>function callback(status, id) { document.getElementById('status').textContent = status; }"
					// a launcher listens on the first free port of 8726-8735: the next one is tried while none answers
					+ "function install(port) { var s = document.createElement('script'); s.src = 'http://127.0.0.1:' + port + '" + install
					+ "'; s.onerror = function() { if (port < 8735) install(port + 1); }; document.body.appendChild(s); }</script>"
					+ "<button onclick=\"install(8726)\">Install with the launcher</button> <span id=\"status\"></span>");
		} else if (last.equals("ehub")) {
			StringBuilder list = new StringBuilder("<ul>");
			state.profiles.forEach((id, x) -> {
				if (!x.deleted && !x.featured && mayRead(x, "")) {
					list.append("<li><a href=\"").append(esc(id)).append("\">").append(esc(x.latest().props.get("displayName"))).append("</a></li>");
				}
			});
			return page("Shared profiles", list.append("</ul>").toString());
		} else if (PAGES.contains(last)) {
			return page(Character.toUpperCase(last.charAt(0)) + last.substring(1), "<p>The " + esc(last) + " page of the platform.</p>");
		} else if (segments.length == 1) {
			return page("Welcome", "<p>Welcome to profiles" + (r.params.containsKey("welcomeid") ? ", " + esc(r.params.get("welcomeid")) : "")
					+ ".</p><p><a href=\"/" + esc(last) + "/ehub\">Shared profiles</a></p>");
		}
		return respond(404, HTML, "<html><body><p>Not found.</p></body></html>");
	}

	private Response page(String title, String body) {
		return respond(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1>" + body + "</body></html>");
	}

	// ---------------------------------------------------------------- helpers

	private static Response respond(int code, String mime, String body) {
		return NanoHTTPD.newFixedLengthResponse(new Code(code), mime, body);
	}

	private static Response form(Map<String, String> data) {
		return respond(200, FORM, encode(data));
	}

	private static Map<String, String> props(String... pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String encode(Map<String, String> data) {
		StringBuilder b = new StringBuilder();
		data.forEach((k, v) -> b.append(b.length() == 0 ? "" : "&").append(urlEncode(k)).append('=').append(urlEncode(v == null ? "" : v)));
		return b.toString();
	}

	private static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String urlEncode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String hash(String password) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	private static SimpleDateFormat httpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private static String httpDate(long time) {
		return httpDateFormat().format(new Date(time));
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean empty(String text) {
		return text == null || text.isEmpty();
	}

	private static String lower(String email) {
		return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
	}
}
