package de.ixveza.eclipse.launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.stubs.server.PlatformServer;

/**
 * The real launcher, started once per test JVM as LauncherMain starts it, in a data folder of its own, against the
 * platform server stand-in. Tests drive it as its pages do (the bridge's action) and as the plug-ins do (its HTTP
 * listener).
 */
public final class RunningLauncher {

	public static final File HOME = new File("target/launcher-test").getAbsoluteFile();
	private static WebEngine engine;
	private static PlatformServer server;
	/** An update site folder that the server stand-in serves as update/, when a test sets one before the start. */
	public static File updateSite;
	/** The server stand-in's data folder. */
	public static File serverData;
	/** The launcher's data folder (roaming and local). */
	public static File data;

	private RunningLauncher() {
	}

	public static synchronized void start() throws Exception {
		if (engine != null) {
			return;
		}
		data = new File(HOME, "data" + System.nanoTime());
		data.mkdirs();
		serverData = new File(HOME, "server" + System.nanoTime());
		if (updateSite != null) {
			copy(updateSite, new File(serverData, "update"));
		}
		server = new PlatformServer(0, serverData);
		server.start();
		// the code's own settings: a non-vendor host gets the session token only in demo (or debug) mode
		Thread main = new Thread(() -> Launcher.main(new String[] { "-roamingdatadir", data.getPath(),
				"-localdatadir", data.getPath(), "-server", "127.0.0.1:" + server.getPort(), "-protocol", "http",
				"-Dde.ixveza.demo=true", "-update-url", "http://127.0.0.1:" + server.getPort() + "/update/profiles" }), "launcher-main");
		main.setDaemon(true);
		main.start();
		waitFor(() -> fxQuiet(() -> findEngine() != null && location().contains("Page.html")));
		engine = fx(RunningLauncher::findEngine);
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}

	/** The stand-in server's base URL, e.g. http://127.0.0.1:PORT */
	public static String serverUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	private static WebEngine findEngine() {
		for (Window window : Window.getWindows()) {
			if (window.getScene() != null) {
				for (javafx.scene.Node node : window.getScene().getRoot().lookupAll(".web-view")) {
					return ((WebView) node).getEngine();
				}
			}
		}
		return null;
	}

	private static boolean fxQuiet(Callable<Boolean> check) {
		try {
			return fx(check);
		} catch (Exception e) {
			return false;
		}
	}

	/** The call's result, or null when it throws. */
	public static <T> T quiet(Callable<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			return null;
		}
	}

	/** The launcher's text for the message key with these parameters. */
	public static String message(String key, Object... parameters) {
		return MessageFormat.format(Messages.getString(key), parameters);
	}

	/** Whether the launcher has this message for its message pane. */
	public static boolean shown(String text) {
		return Boolean.TRUE.equals(quiet(() -> launcher().getMessages().stream().anyMatch(m -> text.equals(m.getMessage()))));
	}

	public static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 60);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(200);
		}
	}

	public static String location() {
		WebEngine e = engine != null ? engine : findEngine();
		return e == null || e.getLocation() == null ? "" : e.getLocation();
	}

	public static Object script(String script) throws Exception {
		return fx(() -> engine.executeScript(script));
	}

	/** Sends an action as the page's buttons do: window.java.action(page, id, p1..p8). */
	public static void action(String page, String id, String... args) throws Exception {
		String[] p = new String[8];
		System.arraycopy(args, 0, p, 0, args.length);
		bridge().action(page, id, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
	}

	/** The page's window.java, once the page that is loading has it. */
	private static JavascriptBridge bridge() throws Exception {
		Object[] bridge = new Object[1];
		waitFor(() -> fxQuiet(() -> (bridge[0] = engine.executeScript("window.java")) instanceof JavascriptBridge));
		return (JavascriptBridge) bridge[0];
	}

	public static Launcher launcher() throws Exception {
		Object bridge = bridge();
		Field field = JavascriptBridge.class.getDeclaredField("launcher");
		field.setAccessible(true);
		return (Launcher) field.get(bridge);
	}

	/** Accepts the licence once, so that the start page and the listener's full features are there. */
	public static void acceptLicence() throws Exception {
		start();
		if (location().contains("LicensePage")) {
			action("LicensePage", "license", "accept", "true", "true");
			waitFor(() -> location().contains("StartPage"));
		}
	}

	/** Calls the launcher's local listener and answers the status. */
	public static int request(String method, String path, String contentType, String body) throws Exception {
		int port = launcher().getHttpListener().getPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Connection", "close");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	public static File newFolder(String name) throws Exception {
		File f = new File(HOME, name + System.nanoTime());
		Files.createDirectories(f.toPath());
		return f;
	}
}
