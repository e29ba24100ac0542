/*
 * Lists the .java files directly in src/main/java, without descending into subdirectories, and
 * strips their comments. It then collects string literals that name resources under three rules
 * and checks that each one loads through getResource. Each .jpg must also decode through ImageIO.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Every resource that the code names in a string literal (help and format pages, the agreement,
 * the About picture and the lattice pictures) loads from the classpath the way the code loads it.
 */
class ResourcesTest {

	/**
	 * Matches a double-quoted Java literal with backslash escapes and no newline; group 1 is its
	 * content.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
	private static final Pattern PAGE = Pattern.compile("[A-Za-z0-9_]+\\.html");
	private static final Pattern PICTURE = Pattern.compile("[A-Za-z0-9_]+\\.jpg");

	@Test
	void everyNamedResourceIsOnTheClasspath() throws Exception {
		TreeSet<String> names = new TreeSet<>();
		List<Path> sources = new ArrayList<>();
		try (Stream<Path> s = Files.list(Paths.get("src/main/java"))) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
		}
		for (Path p : sources) {
			// Block comments and whole-line // comments are removed so that names only mentioned
			// in them are not checked. A // comment after code on the same line stays.
			String code = new String(Files.readAllBytes(p), "UTF-8")
					.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "");
			// getPictureName's literals are read under /resources/latticepictures/ by LatticeCalculator.
			boolean lattice = code.contains("getPictureName");
			Matcher m = LITERAL.matcher(code);
			while (m.find()) {
				String lit = m.group(1);
				// "/resources/images/orange64.jpg" is kept as written, and "licenseagree.html"
				// becomes "/resources/html/licenseagree.html". A bare .jpg name is used only in
				// files that mention getPictureName.
				if (lit.startsWith("/resources/") && lit.matches(".*/[^/]+\\.[a-z]+"))
					names.add(lit);
				else if (PAGE.matcher(lit).matches())
					names.add("/resources/html/" + lit);
				else if (lattice && PICTURE.matcher(lit).matches())
					names.add("/resources/latticepictures/" + lit);
			}
		}
		// Guards the scan itself: if it found fewer than 100 names, or missed these two, an empty
		// missing list would prove nothing.
		assertTrue(names.contains("/resources/html/licenseagree.html") && names.contains("/resources/images/orange64.jpg")
				&& names.size() > 100, "the scan found too few names: " + names);
		List<String> missing = new ArrayList<>();
		for (String n : names)
			if (getClass().getResource(n) == null || n.endsWith(".jpg") && ImageIO.read(getClass().getResource(n)) == null)
				missing.add(n);
		assertEquals(List.of(), missing, "resources the code names that the classpath lacks or cannot read");
	}
}
