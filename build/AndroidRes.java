// Android resource step for a plain-Maven build (no Gradle, no Android SDK).
// Run with the JDK's single-file launcher:  java build/AndroidRes.java key=value ...
//
//   aars=DIR        the *.aar files (mvn dependency:copy-dependencies -DincludeTypes=aar)
//   manifest=FILE   the app's AndroidManifest.xml
//   res=DIR         the app's res/ (may be missing)
//   assets=DIR      the app's assets/ (may be missing)
//   rjava=FILE      the shipped R.java: its fixed ids are turned into a public.xml (optional)
//   out=DIR         work folder (wiped)
//   classes=DIR     AAR classes + the libraries' R classes are written here (target/classes)
//   testconfig=DIR  com/android/tools/test_config.properties is written under it (target/test-classes)
//   androidall=JAR  org.robolectric:android-all jar: android:attr newer than framework-res are taken from it
//   aapt=aapt  framework=/usr/share/android-framework-res/framework-res.apk  maxapi=29
//   (an argument "key=" with nothing after '=' counts as not given)
//
// Steps: unzip every AAR's classes.jar and libs/*.jar into classes=; copy its res/ with fixes that
// aapt v1 needs (<id> -> <item type="id">, no format on android: attrs and no duplicate attrs inside a
// <declare-styleable>, <dimen>NN%</dimen> -> fraction item, aapt2 macros expanded, other aapt2-only tags
// dropped, res folders for API > maxapi left out, every @+id declared up front); write public.xml from
// R.java; build a small "framework extras" apk for newer android:attr; run aapt v1 once over app res +
// all AAR res (app first: it wins); check the shipped R.java ids; compile each library package's R
// (its R.txt symbols, merged ids) into classes= (not the app's: the shipped R.java is used);
// write Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidRes {
  static Map<String, String> opt = new HashMap<>();
  static Map<String, String> macros = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) { int i = a.indexOf('='); if (i < a.length() - 1) opt.put(a.substring(0, i), a.substring(i + 1)); } // key= : unset
    long t0 = System.currentTimeMillis();
    Path aars = Paths.get(opt.get("aars")), out = Paths.get(opt.get("out"));
    Path classes = Paths.get(opt.get("classes")), manifest = Paths.get(opt.get("manifest"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    deleteTree(out);
    Files.createDirectories(out);
    Files.createDirectories(classes);
    String appPackage = packageOf(Files.readString(manifest));

    // 1. AARs: classes and res
    List<Path> aarFiles;
    try (Stream<Path> s = Files.list(aars)) { aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    List<String> resDirs = new ArrayList<>();
    Map<String, Set<String>> librarySymbols = new TreeMap<>();
    int fixed = 0;
    // res folders for API levels above the framework-res we link against name resources it lacks: leave them out
    int maxApi = Integer.parseInt(opt.getOrDefault("maxapi", "29"));
    Set<String> skippedNewer = new TreeSet<>();
    for (Path aar : aarFiles) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path resOut = out.resolve("aar-res").resolve(name);
      String aarPackage = null, rTxt = null;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjarClasses(in, classes); }
          } else if (n.startsWith("res/")) {
            Matcher vq = Pattern.compile("^res/[^/]*-v(\\d+)(-[^/]*)?/").matcher(n);
            if (vq.find() && Integer.parseInt(vq.group(1)) > maxApi) { skippedNewer.add(name + "/" + n.split("/")[1]); continue; }
            Path dst = resOut.resolve(n.substring(4));
            Files.createDirectories(dst.getParent());
            byte[] b = z.getInputStream(e).readAllBytes();
            if (n.matches("res/values[^/]*/[^/]+\\.xml")) { byte[] f = fixValues(b); if (f != b) fixed++; b = f; }
            Files.write(dst, b);
          } else if (n.equals("AndroidManifest.xml")) {
            aarPackage = packageOf(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
          } else if (n.equals("R.txt")) {
            rTxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          }
        }
      }
      if (Files.isDirectory(resOut)) resDirs.add(resOut.toString());
      if (aarPackage != null) {
        // the symbols this library's classes use (null: no R.txt, give it every symbol)
        Set<String> syms = rTxt == null ? null : rTxt.lines().map(l -> l.trim().split("\\s+")).filter(t -> t.length >= 3)
            .map(t -> t[1] + "/" + t[2]).collect(Collectors.toCollection(HashSet::new));
        if (librarySymbols.containsKey(aarPackage) && (syms == null || librarySymbols.get(aarPackage) == null)) librarySymbols.put(aarPackage, null);
        else librarySymbols.merge(aarPackage, syms, (a, b) -> { a.addAll(b); return a; });
      }
    }
    if (!macros.isEmpty()) expandMacros(out.resolve("aar-res"));
    if (!skippedNewer.isEmpty()) System.out.println("AndroidRes: left out (API > " + maxApi + "): " + skippedNewer);

    // 2. app res (copied, so that a generated public.xml can sit beside it)
    Path appRes = out.resolve("app-res");
    Files.createDirectories(appRes.resolve("values"));
    if (opt.containsKey("res") && Files.isDirectory(Paths.get(opt.get("res")))) copyTree(Paths.get(opt.get("res")), appRes);
    if (opt.containsKey("rjava")) writePublicXml(Paths.get(opt.get("rjava")), appRes, appRes.resolve("values/zz_public_from_R.xml"));

    // aapt2 accepts @id/x before the @+id/x that defines it; aapt v1 does not: define every @+id up front
    Set<String> ids = new TreeSet<>();
    Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    List<Path> allRes = new ArrayList<>(List.of(appRes));
    for (String r : resDirs) allRes.add(Paths.get(r));
    for (Path r : allRes) {
      try (Stream<Path> s = Files.walk(r)) {
        for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
          Matcher im = plusId.matcher(Files.readString(f, StandardCharsets.UTF_8));
          while (im.find()) ids.add(im.group(1));
        }
      }
    }
    Path idsRes = out.resolve("ids-res/values/ids.xml");
    Files.createDirectories(idsRes.getParent());
    Files.writeString(idsRes, "<resources>\n" + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
    resDirs.add(idsRes.getParent().getParent().toString());

    // 3. aapt v1
    Path gen = out.resolve("gen"), apk = out.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
        "-M", manifest.toString(), "-I", framework));
    if (opt.containsKey("androidall")) cmd.addAll(List.of("-I", frameworkExtras(aapt, framework, Paths.get(opt.get("androidall")), out.resolve("framework-extras")).toString()));
    cmd.addAll(List.of("-S", appRes.toString()));
    for (String r : resDirs) cmd.addAll(List.of("-S", r));
    if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) cmd.addAll(List.of("-A", opt.get("assets")));
    // no --extra-packages: aapt would write the whole R once per library package (slow); the library
    // R classes are cut out of the app package's R below, each to the symbols of its R.txt
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
    Files.createDirectories(gen);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    Files.writeString(out.resolve("aapt.log"), String.join(" ", cmd) + "\n" + log);
    String shown = log.lines().filter(l -> !l.contains("ResourceType W")).collect(Collectors.joining("\n"));
    if (!shown.isBlank()) System.out.println(shown);
    if (rc != 0) { System.err.println("aapt failed (" + rc + "), command in " + out.resolve("aapt.log")); System.exit(1); }

    // 4. check the shipped R.java against what aapt assigned, then write and compile each library
    //    package's R with only the symbols of its R.txt (the app's own R is the shipped R.java)
    Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    Map<String, String> merged = parseR(Files.readString(appR));
    Files.copy(appR, out.resolve("R-generated.java"), StandardCopyOption.REPLACE_EXISTING);
    if (opt.containsKey("rjava")) {
      Map<String, String> shipped = parseR(Files.readString(Paths.get(opt.get("rjava"))));
      // every R.type.name that the app's Kotlin uses must be defined by res/
      Set<String> used = new HashSet<>();
      try (Stream<Path> s = Files.walk(Paths.get(opt.get("rjava")).getParent())) {
        for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".kt"))::iterator) {
          Matcher um = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)").matcher(Files.readString(f));
          while (um.find()) used.add(um.group(1) + "/" + um.group(2));
        }
      }
      List<String> bad = new ArrayList<>();
      for (Map.Entry<String, String> e : shipped.entrySet()) {
        String got = merged.get(e.getKey());
        if (got == null ? used.contains(e.getKey()) : !valueOf(got).equalsIgnoreCase(valueOf(e.getValue()))) bad.add(e.getKey() + " shipped " + valueOf(e.getValue()) + ", aapt " + (got == null ? "none" : valueOf(got)));
      }
      if (!bad.isEmpty()) {
        System.err.println("R.java ids differ from the resource table:\n  " + String.join("\n  ", bad));
        if (!opt.getOrDefault("strict", "true").equals("false")) System.exit(1);
      }
      System.out.println("AndroidRes: all " + shipped.size() + " ids of the shipped R.java match the resource table");
    }
    Path libGen = out.resolve("lib-r");
    List<File> rSources = new ArrayList<>();
    for (Map.Entry<String, Set<String>> lib : librarySymbols.entrySet()) {
      if (lib.getKey().equals(appPackage)) continue;
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (Map.Entry<String, String> f : merged.entrySet()) {
        if (lib.getValue() != null && !lib.getValue().contains(f.getKey())) continue;
        String type = f.getKey().substring(0, f.getKey().indexOf('/'));
        byType.computeIfAbsent(type, k -> new StringBuilder()).append("    ").append(f.getValue()).append('\n');
      }
      StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet())
        src.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n").append(t.getValue()).append("  }\n");
      src.append("}\n");
      Path f = libGen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src);
      rSources.add(f.toFile());
    }
    deleteTree(gen);
    if (!rSources.isEmpty()) {
      JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
      try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
        boolean ok = jc.getTask(null, fm, null, List.of("-nowarn", "-encoding", "UTF-8", "--release", "8", "-d", classes.toString(), "-implicit:none"),
            null, fm.getJavaFileObjectsFromFiles(rSources)).call();
        if (!ok) { System.err.println("javac of R classes failed"); System.exit(1); }
      }
    }

    // 5. Robolectric's build-system properties
    if (opt.containsKey("testconfig")) {
      Path tc = Paths.get(opt.get("testconfig")).resolve("com/android/tools/test_config.properties");
      Files.createDirectories(tc.getParent());
      Properties pr = new Properties();
      pr.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
      pr.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
      pr.setProperty("android_custom_package", appPackage);
      try (OutputStream o = Files.newOutputStream(tc)) { pr.store(o, "written by AndroidRes.java"); }
    }
    System.out.printf("AndroidRes: %d AARs (%d values files fixed), %d library R classes, %s in %d ms%n",
        aarFiles.size(), fixed, rSources.size(), apk, System.currentTimeMillis() - t0);
  }

  // framework-res.apk (API 29) lacks the android:attr/* added later (android:lStar of androidx.core >= 1.7, ...).
  // Build a tiny apk of package "android" that declares just those, at their real ids (read from
  // android.R$attr of the android-all jar), and give it to aapt as a second -I. At run time Robolectric's
  // own framework (API 35) has them at the same ids.
  static Path frameworkExtras(String aapt, String framework, Path androidAll, Path dir) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    Set<String> have = new HashSet<>();
    Matcher m = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) have.add(m.group(1));
    p.waitFor();
    StringBuilder sb = new StringBuilder("<resources>\n");
    int n = 0;
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
      for (java.lang.reflect.Field f : Class.forName("android.R$attr", false, cl).getFields()) {
        if (f.getType() != int.class || have.contains(f.getName()) || (f.getInt(null) >>> 16) != 0x0101) continue; // newest sit in a 2nd attr type
        sb.append(String.format("  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", f.getName(), f.getName(), f.getInt(null)));
        n++;
      }
    }
    sb.append("</resources>\n");
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/attrs.xml"), sb.toString());
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = dir.resolve("framework-extras.apk");
    Process q = new ProcessBuilder(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()).redirectErrorStream(true).start();
    String log = new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (q.waitFor() != 0) throw new IllegalStateException("framework extras: " + log);
    System.out.println("AndroidRes: " + n + " android:attr newer than " + framework + " declared in " + apk);
    return apk;
  }

  // "type/name" -> its declaration, from an R.java (aapt's or the shipped one); comments dropped
  static Map<String, String> parseR(String src) {
    src = src.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
    Map<String, String> m = new LinkedHashMap<>();
    Matcher c = Pattern.compile("class\\s+(\\w+)\\s*\\{|(public\\s+static\\s+(?:final\\s+)?int(?:\\[\\])?\\s+(\\w+)\\s*=\\s*(?:\\{[^}]*\\}|[^;]+);)").matcher(src);
    String type = null;
    while (c.find()) {
      if (c.group(1) != null) { type = c.group(1); continue; }
      if (type != null && !type.equals("R")) m.put(type + "/" + c.group(3), c.group(2).replaceAll("\\s+", " "));
    }
    return m;
  }

  static String valueOf(String decl) { return decl.substring(decl.indexOf('=') + 1).replaceAll("[;\\s]", ""); }

  static String packageOf(String manifestXml) {
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifestXml);
    return m.find() ? m.group(1) : null;
  }

  static void unjarClasses(InputStream in, Path dest) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory()) continue;
      boolean keep = n.endsWith(".class") || n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/");
      if (!keep || n.equals("module-info.class") || n.startsWith("META-INF/versions/")) continue;
      Path d = dest.resolve(n);
      Files.createDirectories(d.getParent());
      Files.write(d, z.readAllBytes());
    }
  }

  // Fixes for aapt v1 in an AAR's values XML; returns the same array if nothing changed.
  static byte[] fixValues(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    Element root = d.getDocumentElement();
    boolean changed = false;
    for (Node n = root.getFirstChild(); n != null; ) {
      Node next = n.getNextSibling();
      if (n instanceof Element) {
        Element e = (Element) n;
        switch (e.getTagName()) {
          case "id": { // aapt2 shorthand
            Element item = d.createElement("item");
            item.setAttribute("type", "id");
            item.setAttribute("name", e.getAttribute("name"));
            root.replaceChild(item, e);
            changed = true;
            break;
          }
          case "dimen": // aapt2 takes a fraction in <dimen>; aapt v1 wants an <item format="fraction">
            if (e.getTextContent().trim().matches("-?[0-9.]+%p?")) {
              Element item = d.createElement("item");
              item.setAttribute("type", "dimen");
              item.setAttribute("name", e.getAttribute("name"));
              item.setAttribute("format", "fraction");
              item.setTextContent(e.getTextContent().trim());
              root.replaceChild(item, e);
              changed = true;
            }
            break;
          case "macro": // aapt2 macro: its text replaces every @macro/name (done after all AARs are read)
            macros.put(e.getAttribute("name"), e.getTextContent().trim());
            root.removeChild(e); changed = true; break;
          case "public": case "public-group": case "staging-public-group": case "staging-public-group-final":
          case "overlayable":
            root.removeChild(e); changed = true; break;
          case "declare-styleable": {
            Set<String> seen = new HashSet<>();
            for (Node c = e.getFirstChild(); c != null; ) {
              Node cn = c.getNextSibling();
              if (c instanceof Element && ((Element) c).getTagName().equals("attr")) {
                Element a = (Element) c;
                String an = a.getAttribute("name");
                if (!seen.add(an)) { e.removeChild(a); changed = true; }
                else if (an.startsWith("android:") && (a.hasAttribute("format") || a.hasChildNodes())) {
                  a.removeAttribute("format");
                  while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                  changed = true;
                }
              }
              c = cn;
            }
            break;
          }
          default:
        }
      }
      n = next;
    }
    if (!changed) return xml;
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    t.transform(new DOMSource(d), new StreamResult(bo));
    return bo.toByteArray();
  }

  // public.xml from the shipped R.java: every "name = 0x7f......" of every inner class.
  // R field names have '_' where resource names (styles mostly) have '.': map them back from the app's values.
  static void writePublicXml(Path rJava, Path appRes, Path dst) throws IOException {
    String src = Files.readString(rJava);
    Map<String, String> dotted = new HashMap<>();
    try (Stream<Path> s = Files.walk(appRes)) {
      for (Path v : (Iterable<Path>) s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))::iterator) {
        Matcher dm = Pattern.compile("\\bname\\s*=\\s*\"([^\"]*\\.[^\"]*)\"").matcher(Files.readString(v));
        while (dm.find()) dotted.put(dm.group(1).replace('.', '_'), dm.group(1));
      }
    }
    // type/name (R field form) of every resource that appRes defines: files, and named values
    Set<String> defined = new HashSet<>();
    try (Stream<Path> s = Files.walk(appRes)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        String dir = f.getParent().getFileName().toString().split("-")[0];
        if (!dir.equals("values")) { defined.add(dir + "/" + f.getFileName().toString().replaceAll("\\..*$", "")); continue; }
        Matcher vm = Pattern.compile("<(\\w+)[^>]*?\\bname\\s*=\\s*\"([^\"]+)\"([^>]*)>").matcher(Files.readString(f));
        while (vm.find()) {
          Matcher tm = Pattern.compile("\\btype\\s*=\\s*\"(\\w+)\"").matcher(vm.group(0));
          String t = vm.group(1).equals("item") && tm.find() ? tm.group(1) : vm.group(1).replace("string-array", "array").replace("integer-array", "array");
          defined.add(t + "/" + vm.group(2).replace('.', '_'));
        }
      }
    }
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|(\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]{6})\\s*;").matcher(src);
    String type = null;
    int n = 0;
    while (m.find()) {
      if (m.group(1) != null) { type = m.group(1); continue; }
      if (type == null || type.equals("R") || type.equals("styleable")) continue;
      if (!type.equals("id") && !defined.contains(type + "/" + m.group(2))) continue;
      sb.append("  <public type=\"").append(type).append("\" name=\"").append(dotted.getOrDefault(m.group(2), m.group(2))).append("\" id=\"").append(m.group(3).toLowerCase()).append("\"/>\n");
      if (type.equals("id")) sb.append("  <item type=\"id\" name=\"").append(m.group(2)).append("\"/>\n");
      n++;
    }
    sb.append("</resources>\n");
    Files.createDirectories(dst.getParent());
    Files.writeString(dst, sb.toString());
    System.out.println("AndroidRes: " + n + " fixed ids from " + rJava);
  }

  static void expandMacros(Path dir) throws IOException {
    Pattern ref = Pattern.compile("@macro/(\\w+)");
    int n = 0;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
        String t = Files.readString(f, StandardCharsets.UTF_8), t0 = t;
        for (int round = 0; round < 10 && t.contains("@macro/"); round++) {
          t = ref.matcher(t).replaceAll(mr -> {
            String v = macros.get(mr.group(1));
            if (v == null) throw new IllegalStateException("unknown macro " + mr.group() + " in " + f);
            return Matcher.quoteReplacement(v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
          });
        }
        if (!t.equals(t0)) { Files.writeString(f, t, StandardCharsets.UTF_8); n++; }
      }
    }
    System.out.println("AndroidRes: " + macros.size() + " aapt2 macros expanded in " + n + " files");
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path d = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(d); else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
