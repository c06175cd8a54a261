/*
 * Small static file helpers: strict delete, copy to a stream, and name extraction from a path.
 */
package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {
	public static void delete(File f) throws IOException {
		// Throws NoSuchFileException when the file is missing, and DirectoryNotEmptyException for
		// a non-empty folder.
		Files.delete(f.toPath());
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	public static void rewrite(String path, OutputStream out) throws IOException {
		// Does not close out; the caller keeps owning the stream.
		Files.copy(Paths.get(path), out);
		out.flush();
	}

	public static String getFileNameWithoutExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names that start with a dot: ".profile" stays whole, while "a.tar.gz"
		// becomes "a.tar".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
