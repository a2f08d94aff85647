import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android library (AAR) + resource step of a plain-Maven build (no Gradle, no Android SDK).
 * Run with the JDK's source launcher by maven-antrun-plugin in generate-sources, after
 * maven-dependency-plugin:copy-dependencies put the .aar files into
 *   target/aar-files/main (compile+runtime scope)  and  target/aar-files/test (test-only scope).
 *  1. unzips every AAR to target/aars/NAME/ and streams its classes.jar + libs/*.jar into
 *     target/classes (test-only AARs: target/test-classes), i.e. onto the compile/test classpaths;
 *  2. rewrites the aapt2-only constructs in library res/ that aapt v1 rejects (sanitizeValues);
 *  3. runs aapt v1 against the API-34 android-all jar (-I): app res + every library res (overlays, --auto-add-overlay), R.java for the app
 *     package -> target/generated-sources/aapt, plus an R per library package holding the symbols of
 *     its R.txt (values from the app R; --extra-packages only for AARs without R.txt),
 *     resource apk -> target/aapt/resources.ap_; a package whose R the sources import but no AAR provides (the bundled
 *     Instabug pieces' com.instabug.featuresrequest.R) gets an R of the symbols those sources use (addImportedRs);
 *  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 * Usage: java AndroidRes.java BASEDIR BUILDDIR ANDROID_ALL_34_JAR   (env AAPT, default aapt)
 */
public class AndroidRes {
  /**
   * Reluctant match up to the first package attribute in the manifest tag; DOTALL lets the tag
   * span several lines.
   */
  static final Pattern PKG = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    Path t = args.length > 1 ? Paths.get(args[1]).toAbsolutePath() : base.resolve("target");
    String aapt = env("AAPT", "aapt");
    Path androidAll = args.length > 2 ? Paths.get(args[2]) : null;
    if (androidAll == null || !Files.isRegularFile(androidAll)) die("3rd argument must be the API-34 android-all jar, got " + androidAll);
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path gen = t.resolve("generated-sources/aapt"), out = t.resolve("aapt"), aars = t.resolve("aars");

    // Only the generated outputs are wiped, so an AAR removed from the build leaves no R class or
    // res dir behind; classes and test-classes are only added to.
    for (Path p : List.of(gen, out, aars)) deleteTree(p);
    Files.createDirectories(gen); Files.createDirectories(out);
    Path classes = Files.createDirectories(t.resolve("classes"));
    Path testClasses = Files.createDirectories(t.resolve("test-classes"));

    // The app's res/ is the first -S, so its resources take precedence over same-named library
    // ones (aapt v1 lets the leftmost -S win).
    List<String> resArgs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
    List<String> pkgs = new ArrayList<>();
    // TreeMap keeps the order in which library R classes are written stable from run to run.
    Map<String, List<Path>> rTxts = new TreeMap<>();   // package -> R.txt files (several AARs may share one)
    int n = 0, fixed = 0;
    for (String scope : List.of("main", "test")) {
      for (Path aar : list(t.resolve("aar-files").resolve(scope), ".aar")) {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aars.resolve(name);
        unzipAar(aar, dir, scope.equals("main") ? classes : testClasses);
        n++;
        // Test-only AARs contribute classes only; their res/ and R.txt are not passed to aapt.
        if (!scope.equals("main")) continue;
        Matcher m = PKG.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        // A main-scope AAR without a package attribute stops the build, since its R package could
        // not be named.
        if (!m.find()) die("no package attribute in " + dir.resolve("AndroidManifest.xml"));
        Path res = dir.resolve("res"), rTxt = dir.resolve("R.txt");
        // An empty res/ directory counts as none, so it adds no -S and no extra package.
        boolean hasRes = Files.isDirectory(res) && !list(res, "").isEmpty();
        if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0)   // an R class even without own res/
          rTxts.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
        else if (hasRes) pkgs.add(m.group(1));                    // no R.txt: let aapt write a full R
        if (!hasRes) continue;
        // aapt reads the files in place, so they must be rewritten before the command runs.
        fixed += sanitizeValues(res);
        resArgs.add("-S"); resArgs.add(res.toString());
      }
    }
    // Whichever nested jar was expanded last would otherwise leave its manifest in the output
    // classes as if it were this build's.
    Files.deleteIfExists(classes.resolve("META-INF/MANIFEST.MF"));
    Files.deleteIfExists(testClasses.resolve("META-INF/MANIFEST.MF"));

    Path assets = base.resolve("src/main/assets");
    // -f overwrites earlier output; -m puts R.java under package directories below -J.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString()));
    cmd.addAll(resArgs);
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.addAll(List.of("-I", androidAll.toString(), "-J", gen.toString(), "-F", out.resolve("resources.ap_").toString()));
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    run(cmd);

    Matcher m = PKG.matcher(Files.readString(manifest));
    if (!m.find()) die("no package attribute in " + manifest);
    // Must run before writeLibraryRs: it adds the R.txt entries that writeLibraryRs turns into R
    // classes.
    addImportedRs(base, out, m.group(1), rTxts);
    writeLibraryRs(gen, m.group(1), rTxts);
    // Robolectric's "build system API" (binary resources): RobolectricTestRunner reads this file from the
    // test classpath; DefaultManifestFactory (4.18.1) uses exactly these three keys. (AGP also writes
    // android_merged_resources / android_merged_assets; Robolectric 4.18.1 ignores them.)
    Path props = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
    // The trailing empty string gives the file a final newline.
    Files.writeString(props, String.join("\n",
        "android_merged_manifest=" + manifest,
        "android_resource_apk=" + out.resolve("resources.ap_"),
        "android_custom_package=" + m.group(1), ""));
    System.out.printf("AndroidRes: %d AARs unpacked, %d values files fixed for aapt v1; app + %d library res/ dirs -> %s%n",
        n, fixed, resArgs.size() / 2 - 1, out.resolve("resources.ap_"));
  }

  /**
   * Matches class headers and int or int[] fields; an array value is the brace-enclosed list,
   * whitespace included.
   */
  static final Pattern R_DECL = Pattern.compile(
      "public static final class (\\w+)|public static final int(\\[\\])? (\\w+)\\s*=\\s*(\\{[^}]*\\}|[^;]+);");

  /** aapt's R for the app package has every symbol (final ids). A library's code needs R.<type>.<name>
   *  in its own package for the symbols of its R.txt: write those classes with the app R's values (a
   *  full R per library via --extra-packages would be ~3 MB of source each and slow javac down).
   *  A symbol of R.txt that the merged resources lack is reported: it would be a NoSuchFieldError. */
  static void writeLibraryRs(Path gen, String appPkg, Map<String, List<Path>> rTxts) throws IOException {
    String src = Files.readString(gen.resolve(appPkg.replace('.', '/')).resolve("R.java"));
    // Comments are stripped so text inside them cannot match R_DECL as a declaration.
    src = src.replaceAll("(?s)/\\*.*?\\*/", "");
    Map<String, String> decl = new HashMap<>();   // "attr.foo" -> "int foo=0x7f010000"
    String type = "";
    // A field belongs to the type of the class header seen last before it, so the declaration
    // order of aapt's R is relied on.
    for (Matcher d = R_DECL.matcher(src); d.find(); ) {
      if (d.group(1) != null) type = d.group(1);
      else decl.put(type + "." + d.group(3), "int" + (d.group(2) == null ? "" : "[]") + " " + d.group(3) + " = "
          + d.group(4).replaceAll("\\s+", " ").trim());
    }
    int missing = 0;
    for (Map.Entry<String, List<Path>> e : rTxts.entrySet()) {
      Map<String, List<String>> byType = new TreeMap<>();
      List<String> miss = new ArrayList<>();
      List<String> lines = new ArrayList<>();
      // Several AARs can share a package; their R.txt lines are merged, and identical lines kept
      // once.
      for (Path rt : e.getValue()) lines.addAll(Files.readAllLines(rt));
      for (String l : new LinkedHashSet<>(lines)) {
        // An R.txt line reads "int attr foo 0x7f010000" or "int[] styleable Bar { ... }": t[1] is
        // the type, t[2] the name, and the value is ignored in favour of the app R's.
        String[] t = l.trim().split("\\s+");
        if (t.length < 3) continue;
        String dl = decl.get(t[1] + "." + t[2]);
        if (dl == null) miss.add(t[1] + "." + t[2]);
        else byType.computeIfAbsent(t[1], k -> new ArrayList<>()).add(dl);
      }
      StringBuilder sb = new StringBuilder("/* generated by AndroidRes.java from " + appPkg + ".R and the AAR's R.txt */\n")
          .append("package ").append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, List<String>> te : byType.entrySet()) {
        sb.append("  public static final class ").append(te.getKey()).append(" {\n    private ").append(te.getKey()).append("() {}\n");
        // Two lines that differ only in value map to the same declaration; a repeated field would
        // not compile, so each is written once.
        for (String dl : new LinkedHashSet<>(te.getValue())) sb.append("    public static final ").append(dl).append(";\n");
        sb.append("  }\n");
      }
      Path out = Files.createDirectories(gen.resolve(e.getKey().replace('.', '/'))).resolve("R.java");
      // The app's package keeps aapt's full R, which already holds every symbol.
      if (e.getKey().equals(appPkg)) continue;   // never overwrite the app's own R
      Files.writeString(out, sb.append("}\n"));
      if (!miss.isEmpty()) {
        missing += miss.size();
        System.out.println("AndroidRes: WARNING " + e.getKey() + ".R lacks " + miss.size() + " symbol(s) of its R.txt, e.g. "
            + miss.subList(0, Math.min(5, miss.size())));
      }
    }
    if (missing == 0) System.out.println("AndroidRes: all symbols of " + rTxts.size() + " library R.txt files present");
  }

  static final Pattern R_IMPORT = Pattern.compile("^import ([\\w.]+)\\.R;?$", Pattern.MULTILINE);
  /**
   * The lookbehind skips qualified or longer names, so android.R.id.x and FooR.id.x do not count,
   * while R.id.x does.
   */
  static final Pattern R_USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

  /** Bundled SDK pieces (com/instabug) import their own package's R, which no AAR provides: such a package gets
   *  an R holding the R.<type>.<name> symbols its importing files use (as an R.txt for writeLibraryRs). */
  static void addImportedRs(Path base, Path out, String appPkg, Map<String, List<Path>> rTxts) throws IOException {
    Map<String, Set<String>> used = new TreeMap<>();
    for (Path root : List.of(base.resolve("src/main/java"), base.resolve("stubs"))) {
      if (!Files.isDirectory(root)) continue;
      try (Stream<Path> files = Files.walk(root)) {
        for (Path f : files.filter(q -> q.toString().endsWith(".java") || q.toString().endsWith(".kt")).collect(Collectors.toList())) {
          String src = Files.readString(f);
          for (Matcher im = R_IMPORT.matcher(src); im.find(); ) {
            if (im.group(1).equals(appPkg) || rTxts.containsKey(im.group(1))) continue;
            Set<String> symbols = used.computeIfAbsent(im.group(1), k -> new TreeSet<>());
            // Every R.<type>.<name> in the file is taken, not only those of the imported package;
            // names the app R lacks only end up in the warning.
            for (Matcher u = R_USE.matcher(src); u.find(); ) symbols.add("int " + u.group(1) + " " + u.group(2));
          }
        }
      }
    }
    for (Map.Entry<String, Set<String>> e : used.entrySet()) {
      // Written as "int type name" lines, which the three-token parse in writeLibraryRs reads like
      // an R.txt.
      Path rTxt = out.resolve(e.getKey() + ".R.txt");
      Files.write(rTxt, e.getValue());
      rTxts.put(e.getKey(), List.of(rTxt));
    }
  }

  /** Extracts the AAR to dir; classes.jar and libs/*.jar are expanded straight into classesDir. */
  static void unzipAar(Path aar, Path dir, Path classesDir) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String en = e.getName();
        if (e.isDirectory()) continue;
        if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
          // The nested jar is read from the outer stream without extracting it; closing jin would
          // close zin and end the outer loop.
          ZipInputStream jin = new ZipInputStream(zin);   // nested jar, read in place (not closed)
          for (ZipEntry je; (je = jin.getNextEntry()) != null; ) {
            if (je.isDirectory()) continue;
            // An entry whose normalized path leaves classesDir raises an IOException.
            copy(jin, safe(classesDir, je.getName()));
          }
        } else {
          copy(zin, safe(dir, en));
        }
      }
    }
  }

  /** Runs a command; hides the libandroidfw warnings that the second id-0x01 ("android") package causes
   *  ("ResourceType W ... entry count inconsistent / beyond type entryCount", "Package not found for resource #0101..."). */
  static void run(List<String> cmd) throws Exception {
    // stderr is merged so the filter below sees aapt's warnings, and the output is read to the end
    // before waitFor so the process cannot stall on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    int noise = 0;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        if (l.contains("ResourceType W") || l.startsWith("warning: Package not found for resource #0101")) noise++;
        else System.out.println(l);
      }
    }
    if (noise > 0) System.out.println("AndroidRes: (" + noise + " libandroidfw warnings about the two 'android' packages hidden)");
    if (p.waitFor() != 0) die(cmd.get(0) + " " + cmd.get(1) + " failed (exit " + p.exitValue() + ")");
  }

  /**
   * Only the empty forms match; an <id> with text content is left as it is.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * The leading whitespace is part of the match, so a dropped duplicate leaves no blank line.
   */
  static final Pattern ATTR = Pattern.compile("\\s*<attr\\b[^>]*?\\sname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
  static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z_][A-Za-z0-9_.]*)");
  /**
   * Only percentages match, e.g. "30%" or "-50%p"; a dimen with units such as "16dp" is untouched.
   */
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  static final Pattern ITEM_TAG = Pattern.compile("<item\\b[^>]*>");
  static final Pattern NAME_ATTR = Pattern.compile("\\sname=\"([^\"]+)\"");

  static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /** Rewrites what aapt2 accepts but aapt v1 rejects in a library's res/ (in place); returns files changed:
   *  - the <id name=".."/> shorthand            -> <item type="id" name=".."/>
   *  - <dimen name="x">30%</dimen>               -> <item type="dimen" format="fraction" ...>
   *  - <macro name="x">v</macro> + @macro/x      -> v substituted, definition dropped
   *  - format="..." on an android: attr          -> dropped (aapt v1 reads it as redefining the attr)
   *  - an attr listed twice in a declare-styleable -> second one dropped
   *  - @id/x used before its @+id/x (aapt v1 is one-pass) -> every id also declared in values/aapt1-ids.xml */
  static int sanitizeValues(Path res) throws IOException {
    int changed = 0;
    // aapt2 <macro>s (material 1.7+): textual substitution of @macro/x, definitions removed
    Map<String, String> macros = new HashMap<>();
    // Definitions are collected from every values* dir and deleted from their files before any
    // reference is replaced.
    for (Path d : list(res, "")) {
      if (!d.getFileName().toString().startsWith("values")) continue;
      for (Path f : list(d, ".xml")) {
        String s = Files.readString(f);
        if (!s.contains("<macro")) continue;
        Matcher mm = MACRO_DEF.matcher(s);
        while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
        Files.writeString(f, MACRO_DEF.matcher(s).replaceAll(""));
      }
    }
    if (!macros.isEmpty()) {
      // Ten passes resolve macros nested up to ten deep; a reference to an unknown macro stays as
      // written.
      for (int i = 0; i < 10; i++)   // nested macros
        for (Map.Entry<String, String> e : macros.entrySet())
          e.setValue(MACRO_REF.matcher(e.getValue()).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group()))));
      // References can sit in any XML under res/, layouts included, not only in values files.
      try (Stream<Path> all = Files.walk(res)) {
        for (Path f : all.filter(q -> q.toString().endsWith(".xml")).collect(Collectors.toList())) {
          String s = Files.readString(f);
          if (!s.contains("@macro/")) continue;
          Files.writeString(f, MACRO_REF.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group()))));
          changed++;
        }
      }
    }
    // TreeSet gives aapt1-ids.xml a sorted, stable order.
    Set<String> ids = new TreeSet<>(), declared = new HashSet<>();
    for (Path d : list(res, "")) {
      boolean values = d.getFileName().toString().startsWith("values");
      for (Path f : list(d, ".xml")) {
        String s = Files.readString(f), o = s;
        // Ids are collected from every file, but only values files are rewritten below.
        Matcher im = ID_REF.matcher(s);
        while (im.find()) ids.add(im.group(1));
        if (!values) continue;
        // The shorthand is rewritten before the item scan so those ids count as declared.
        s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
        s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        Matcher tm = ITEM_TAG.matcher(s);
        while (tm.find()) {
          Matcher nm = NAME_ATTR.matcher(tm.group());
          if (tm.group().contains("type=\"id\"") && nm.find()) declared.add(nm.group(1));
        }
        s = ATTR_TAG.matcher(s).replaceAll(r -> Matcher.quoteReplacement(r.group().contains("name=\"android:")
            ? r.group().replaceAll("\\s+format=\"[^\"]*\"", "") : r.group()));
        s = STYLEABLE.matcher(s).replaceAll(r -> {
          Set<String> seen = new HashSet<>();
          // seen is per styleable: the first occurrence of an attr stays, later ones are removed.
          String body = ATTR.matcher(r.group(2)).replaceAll(a -> Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
          return Matcher.quoteReplacement(r.group(1) + body + r.group(3));
        });
        if (!s.equals(o)) { Files.writeString(f, s); changed++; }
      }
    }
    // Only ids that are referenced but never declared as items go into aapt1-ids.xml; values/ is
    // created if the library has none.
    ids.removeAll(declared);
    if (!ids.isEmpty()) {
      Path f = Files.createDirectories(res.resolve("values")).resolve("aapt1-ids.xml");
      Files.writeString(f, ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n")
          .collect(Collectors.joining("", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n", "</resources>\n")));
    }
    return changed;
  }

  static Path safe(Path root, String entry) throws IOException {
    Path p = root.resolve(entry).normalize();
    if (!p.startsWith(root)) throw new IOException("bad zip entry " + entry);
    return p;
  }
  /**
   * An existing file is overwritten, so of two AARs packing the same class the one unpacked later
   * wins (AARs sorted by name, main before test).
   */
  static void copy(InputStream in, Path to) throws IOException {
    Files.createDirectories(to.getParent());
    try (OutputStream os = Files.newOutputStream(to)) { in.transferTo(os); }
  }
  /**
   * A missing directory gives an empty list; an empty suffix matches every entry; sorting keeps
   * runs repeatable.
   */
  static List<Path> list(Path dir, String suffix) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.getFileName().toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order deletes children before their directories.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
  /**
   * An empty variable counts as unset.
   */
  static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }
  /**
   * Exits with status 1, so the launching step sees a failure.
   */
  static void die(String msg) { System.err.println("AndroidRes: " + msg); System.exit(1); }
}
