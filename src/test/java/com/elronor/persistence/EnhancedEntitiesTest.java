/*
 * Walks the directory of compiled main classes and keeps the class files whose raw bytes mention a
 * javax.persistence type descriptor, a cheap pre-filter so only likely candidates are loaded. It
 * loads each candidate without initializing it and reports those annotated @Entity,
 * @MappedSuperclass or @Embeddable that do not declare the pcInheritedFieldCount field.
 */
package com.elronor.persistence;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.util.PersistenceClassUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

import org.junit.Test;

/**
 * The runtime refuses unenhanced classes (openjpa.RuntimeUnenhancedClasses=unsupported), so every
 * persistent class in the build output must carry its own enhancer members, whether written out in
 * source or added by the build.
 */
public class EnhancedEntitiesTest {

	@Test
	public void everyPersistentClassIsEnhanced() throws Exception {
		// PersistenceClassUtil's code source is the root of the main build output, which
		// Files.walk can only scan when it is a directory.
		Path classes = new File(PersistenceClassUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		List<String> unenhanced;
		try (Stream<Path> files = Files.walk(classes)) {
			// Turns a path relative to that root into a binary name, for example com/x/A$B.class
			// into com.x.A$B.
			unenhanced = files.filter(f -> f.toString().endsWith(".class") && mentionsPersistenceAnnotation(f))
					.map(f -> classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
					.filter(EnhancedEntitiesTest::isUnenhancedPersistentClass)
					.collect(Collectors.toList());
		}
		// Compared as strings, so a failing run prints the unenhanced class names.
		assertEquals("persistent classes left unenhanced", "[]", unenhanced.toString());
	}

	private static boolean mentionsPersistenceAnnotation(Path classFile) {
		try {
			// ISO-8859-1 decodes every byte to one char, so the raw class file can be searched for
			// the descriptor text without charset errors.
			return new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1).contains("Ljavax/persistence/");
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static boolean isUnenhancedPersistentClass(String name) {
		Class<?> type;
		try {
			// false skips static initialization. Classes that fail to load or link are dropped
			// rather than reported.
			type = Class.forName(name, false, EnhancedEntitiesTest.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
		if (!type.isAnnotationPresent(Entity.class) && !type.isAnnotationPresent(MappedSuperclass.class)
				&& !type.isAnnotationPresent(Embeddable.class)) {
			return false;
		}
		try {
			// getDeclaredField finds only the class's own field, so a plain subclass of an
			// enhanced superclass is still reported.
			type.getDeclaredField("pcInheritedFieldCount");
			return false;
		} catch (NoSuchFieldException e) {
			return true;
		}
	}
}
