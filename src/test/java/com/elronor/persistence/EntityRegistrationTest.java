/*
 * Finds the compiled main classes marked @Entity by scanning their bytes, then confirms each by
 * loading it without initialization. It subtracts the names PersistenceClassUtil.getClassNames
 * returns and reports any left over. It then takes the MappingRepository from the global entity
 * manager factory's configuration and resolves each entity's mapping to MODE_MAPPING_INIT.
 * Failures are collected into one list instead of stopping the test at the first.
 */
package com.elronor.persistence;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.util.PersistenceClassUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Entity;

import org.apache.openjpa.jdbc.meta.MappingRepository;
import org.apache.openjpa.meta.MetaDataModes;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactorySPI;
import org.junit.Test;

/**
 * The provider learns its entities only from the persistence_*.xml files under the conf folder's
 * META-INF: every class the build marks @Entity must be listed there, and its metadata and mapping
 * and mapping must resolve, strategies included (tables are not needed for that).
 */
public class EntityRegistrationTest {

	@Test
	public void everyEntityIsRegisteredAndResolves() throws Exception {
		InstallConf.conf();
		Path classes = new File(PersistenceClassUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		List<String> entities;
		try (Stream<Path> files = Files.walk(classes)) {
			// The exact descriptor of the Entity annotation narrows the scan; isEntity confirms
			// the annotation at runtime, and the list is sorted so reports come out in a stable
			// order.
			entities = files.filter(f -> f.toString().endsWith(".class") && mentions(f, "Ljavax/persistence/Entity;"))
					.map(f -> classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
					.filter(EntityRegistrationTest::isEntity).sorted().collect(Collectors.toList());
		}
		List<String> unregistered = new ArrayList<String>(entities);
		// removeAll drops every registered name, so only entities missing from the persistence
		// files remain, whatever duplicates either list holds.
		unregistered.removeAll(Arrays.asList(PersistenceClassUtil.getClassNames()));
		assertEquals("entities missing from META-INF/persistence_*.xml", "[]", unregistered.toString());

		MappingRepository repository = (MappingRepository) ((OpenJPAEntityManagerFactorySPI) PersistenceUtil
				.getGlobalEntityManagerFactory()).getConfiguration().getMetaDataRepositoryInstance();
		// The same loader is passed to Class.forName and getMapping, so the class and its metadata
		// are looked up through one loader.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		List<String> failures = new ArrayList<String>();
		for (String name : entities) {
			try {
				// The true flag asks OpenJPA for a mapping that must exist, so an unlisted or
				// unmappable class fails here instead of yielding null.
				repository.getMapping(Class.forName(name, false, loader), loader, true).resolve(MetaDataModes.MODE_MAPPING_INIT);
			} catch (RuntimeException e) {
				failures.add(name + ": " + e.getMessage());
			}
		}
		assertEquals("entities whose metadata or mapping does not resolve", "[]", failures.toString());
	}

	private static boolean mentions(Path classFile, String text) {
		try {
			return new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1).contains(text);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static boolean isEntity(String name) {
		try {
			// false avoids running static initializers; a class that cannot be loaded or linked
			// counts as no entity.
			return Class.forName(name, false, EntityRegistrationTest.class.getClassLoader()).isAnnotationPresent(Entity.class);
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
}
