package com.peldevia.wei;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvik.system.DexFile;

/**
 * Plays the device's part for Sugar 1.3, which finds its tables by listing the app's classes through
 * DexFile: under Robolectric the classes are the compiled ones under target/classes.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
	@Implementation
	protected void __constructor__(String fileName) {
	}

	@Implementation
	protected Enumeration<String> entries() throws IOException {
		Path root = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(root)) {
			List<String> names = files.map(p -> root.relativize(p).toString())
					.filter(n -> n.endsWith(".class") && !n.contains("$"))
					.map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
					.collect(Collectors.toList());
			return Collections.enumeration(names);
		}
	}
}
