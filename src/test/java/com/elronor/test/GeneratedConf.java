package com.elronor.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The install copy of {@link InstallConf} with what the build adds to conf/ before the tests run
 * (the standard schemas of ebXML/schemas and the Axis2 repository, from target/install/conf), and a
 * bin folder to start the programs in, as from an installation's bin.
 */
public final class GeneratedConf {

	public static synchronized File conf() throws IOException {
		File conf = InstallConf.conf();
		Path generated = new File(System.getProperty("basedir", "."), "target/install/conf").toPath();
		for (String dir : new String[] {"ebXML/schemas", "axisRepository"}) {
			Path from = generated.resolve(dir);
			if (!Files.isDirectory(from)) throw new IOException(from + " not laid out by the build");
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = conf.toPath().resolve(dir).resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return conf;
	}

	/** The bin folder; the version jar also lies in ../jars, where a program without ../lib looks. */
	public static synchronized File bin() throws IOException {
		File home = conf().getParentFile();
		File bin = new File(home, "bin");
		File jar = new File(home, "jars/haboob.jar");
		bin.mkdirs();
		if (jar.getParentFile().mkdirs()) {
			Files.copy(new File(home, "lib/haboob.jar").toPath(), jar.toPath());
		}
		return bin;
	}

	private GeneratedConf() {
	}
}
