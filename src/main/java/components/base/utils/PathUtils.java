/*
 * Deletes a file or a folder tree by path string, with missing single paths ignored.
 */
package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PathUtils {
	/** Deletes path; recursive deletes a folder with its content. */
	public static void delete(String path, boolean recursive) throws IOException {
		Path p = Paths.get(path);
		// A missing path is ignored here, but a non-empty folder without recursive fails with
		// DirectoryNotEmptyException.
		if (!recursive || !Files.isDirectory(p)) {
			Files.deleteIfExists(p);
			return;
		}
		List<Path> all;
		// try-with-resources closes the directory handles that Files.walk holds open.
		try (Stream<Path> s = Files.walk(p)) {
			// Reverse order puts children before their parents, for example /d/a/x, then /d/a,
			// then /d, so each folder is empty when it is deleted.
			all = s.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path f : all)
			Files.delete(f);
	}
}
