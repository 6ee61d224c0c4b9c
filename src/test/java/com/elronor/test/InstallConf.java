package com.elronor.test;

import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * A copy of the project's install/conf in a temporary install folder, made once per JVM:
 * cyclone.confDir points at it, the paths its XML files give relative to bin ("../") at the
 * folder, derby.system.home at a db folder in it, and the thread's context class loader also at
 * its jars folder, which holds haboob.jar with the build's version.properties, as the start
 * script's loader does. Each call initializes the file registry from the copy anew, as the node
 * does first. The install folder lies inside a temporary folder of its own, so that the common
 * folder beside it ("../../common" from bin: restart and ready files, among others) is this
 * JVM's too and not shared with test JVMs running at the same time. Derby is shut down and the
 * temporary folder deleted when the JVM ends.
 */
public final class InstallConf {

	private static File conf;

	public static synchronized File conf() throws IOException {
		if (conf == null) conf = copy();
		FileRegistry.resetInstance();
		try {
			FileRegistry.getInstance().initialize(new File(conf, "filereg.xml"), false);
		} catch (FileRegistry.InitializationException e) {
			throw new IOException(e);
		}
		return conf;
	}

	private static File copy() throws IOException {
		File source = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			for (File dir = new File(entry).getAbsoluteFile(); dir != null && source == null; dir = dir.getParentFile()) {
				// the project's own install/conf, not a built copy under target/
				if (new File(dir, "src").isDirectory() && new File(dir, "install/conf/filereg.xml").isFile()) {
					source = new File(dir, "install/conf");
				}
			}
		}
		if (source == null) throw new IOException("install/conf not found above the class path");
		final Path top = Files.createTempDirectory("install");
		final Path home = Files.createDirectory(top.resolve("install"));
		Path target = home.resolve("conf");
		try (Stream<Path> files = Files.walk(source.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, target.resolve(source.toPath().relativize(p).toString()));
			}
		}
		for (String name : new String[] {"filereg.xml", "events.xml"}) {
			Path file = target.resolve(name);
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			Files.write(file, text.replace("\"../", "\"" + home + "/").getBytes(StandardCharsets.UTF_8));
		}
		Path lib = Files.createDirectory(home.resolve("jars"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("haboob.jar")));
				InputStream in = InstallConf.class.getClassLoader().getResourceAsStream("version.properties")) {
			jar.putNextEntry(new JarEntry("version.properties"));
			in.transferTo(jar);
		}
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {lib.toUri().toURL()},
				Thread.currentThread().getContextClassLoader()));
		System.setProperty("cyclone.confDir", target + File.separator);
		System.setProperty("derby.system.home", home.resolve("db").toString());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (Exception e) { // Derby reports its shutdown as an SQLException
			}
			try (Stream<Path> files = Files.walk(top)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) { // nothing left to clean
			}
		}));
		return target.toFile();
	}

	private InstallConf() {
	}
}
