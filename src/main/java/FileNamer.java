import java.io.File;

/**
 * Splits file names into the parts the program shows or builds other names from: the name after
 * the last directory separator, the suffix after the last dot, and the path without its suffix.
 */
public class FileNamer {

	private FileNamer() {
	}

	/** The part of a path after its last '/' or '\' (the whole string when there is none). */
	public static String afterSlash(String name) {
		if (name == null) {
			return null;
		}
		int n = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(n + 1);
	}

	/** The suffix after the last dot of the file name, without the dot, or null when it has none. */
	public static String getSuffix(String name) {
		if (name == null) {
			return null;
		}
		String s = afterSlash(name);
		int n = s.lastIndexOf('.');
		if (n < 0 || n == s.length() - 1) {
			return null;
		}
		return s.substring(n + 1);
	}

	/** The full path of the file. */
	public static String getFileName(File f) {
		return f.getAbsolutePath();
	}

	/** The full path of the file less its suffix, the stem that output file names are built on. */
	public static String getBareName(File f) {
		String path = f.getAbsolutePath();
		String suffix = getSuffix(path);
		if (suffix == null) {
			return path;
		}
		return path.substring(0, path.length() - suffix.length() - 1);
	}
}
