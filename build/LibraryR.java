import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes the R classes of the app and of its libraries from aapt's output, as a device build does.
 * The app's R (target/r-full) is copied with its inner classes made extendable; each library with
 * resources gets an R in its own package whose inner classes extend the app's, so that library code
 * reads the app's ids. Run: java build/LibraryR.java <build dir> <app package>
 */
public class LibraryR {
    public static void main(String[] args) throws IOException {
        Path build = Path.of(args[0]);
        String appPackage = args[1];
        Path appR = build.resolve("r-full/" + appPackage.replace('.', '/') + "/R.java");
        Path out = build.resolve("generated-sources/r");
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Path appOut = out.resolve(appPackage.replace('.', '/') + "/R.java");
        Files.createDirectories(appOut.getParent());
        Files.writeString(appOut, r);

        TreeSet<String> types = new TreeSet<>();
        Matcher type = Pattern.compile("public static class (\\w+)").matcher(r);
        while (type.find()) types.add(type.group(1));

        List<Path> libraries = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(build.resolve("aars"))) {
            dirs.filter(d -> Files.isRegularFile(d.resolve("R.txt"))).forEach(libraries::add);
        }
        Pattern packageAttribute = Pattern.compile("package=\"([\\w.]+)\"");
        for (Path library : libraries) {
            if (Files.size(library.resolve("R.txt")) == 0) continue;
            Matcher m = packageAttribute.matcher(Files.readString(library.resolve("AndroidManifest.xml")));
            if (!m.find() || m.group(1).equals(appPackage)) continue;
            StringBuilder s = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
            for (String t : types) {
                s.append("    public static class ").append(t).append(" extends ").append(appPackage)
                        .append(".R.").append(t).append(" {}\n");
            }
            s.append("}\n");
            Path file = out.resolve("aar-r/" + library.getFileName() + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, s.toString());
        }
    }
}
