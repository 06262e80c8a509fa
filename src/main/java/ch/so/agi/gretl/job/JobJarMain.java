/*
 * Launches a packaged job: reads the JSON metadata resource from the classpath, validates it under
 * schema 1, 2 or 3, checks the recorded Java feature version and runtime version, and answers a
 * lone --version flag. It then wraps the metadata in one of three JobSource variants and hands
 * that to JobRuntime, exiting with the status it returns. JobMetadata.load dispatches on
 * schemaVersion to per-schema validators. These throw JobJarException or IllegalArgumentException,
 * and load converts both into JobJarException. When a run starts, prepareRun copies the listed
 * resource files out of the JAR into a fresh job-resources directory under the run root.
 */
package ch.so.agi.gretl.job;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobRuntime;
import ch.so.agi.gretl.job.runtime.JobSource;
import ch.so.agi.gretl.job.runtime.RuntimeInfo;
import ch.so.agi.gretl.runtime.groovy.DefinitionEnvironment;
import ch.so.agi.gretl.runtime.groovy.GroovyJobLoader;
import ch.so.agi.gretl.runtime.groovy.UserMessageSink;
import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentGraphResolver;
import ch.so.agi.gretl.runtime.groovy.project.CompiledProjectScript;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;
import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.logging.TextFormatter;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Launcher for generated job JARs. */
public final class JobJarMain {
    /**
     * Classpath location of the job metadata; a missing resource fails startup with
     * JOB_METADATA_MISSING.
     */
    public static final String METADATA_RESOURCE = "META-INF/gretl/job.json";
    /**
     * Classpath prefix that materialize puts before every resource file name. Schema 2 and 3
     * metadata must declare exactly this string as resourceRoot.
     */
    public static final String RESOURCE_ROOT = "META-INF/gretl/job-resources/";

    /**
     * Only static members and nested types are used, so no instances are created.
     */
    private JobJarMain() {}

    /**
     * The locale is resolved first so that every startup error is localized. Metadata load, Java
     * version and runtime version failures each exit with status 2. The --version check runs after
     * them, so printing the version already requires compatible metadata.
     */
    public static void main(String[] args) {
        // Passes the --lang argument, the GRETL_LANGUAGE environment variable and the JVM default
        // locale to LocaleSelection.
        Locale locale = LocaleSelection.resolve(requestedLanguage(args), System.getenv("GRETL_LANGUAGE"), null, Locale.getDefault());
        JobMetadata metadata;
        try { metadata = JobMetadata.load(JobJarMain.class.getClassLoader(), locale); }
        catch (JobJarException exception) { startupError(exception, locale); System.exit(2); return; }
        // Compares the recorded value with the constant 25, not with the version of the JVM that
        // is running.
        if (metadata.javaFeatureVersion() != 25) {
            startupError(new JobJarException("JOB_METADATA_RUNTIME", Messages.get(locale, "job.error.java")), locale);
            System.exit(2); return;
        }
        if (!RuntimeInfo.VERSION.equals(metadata.runtimeVersion())) {
            startupError(new JobJarException("JOB_METADATA_RUNTIME", Messages.format(locale, "job.error.runtime", metadata.runtimeVersion(), RuntimeInfo.VERSION)), locale);
            System.exit(2); return;
        }
        // Only applies when the flag is the sole argument; "--version --lang de" falls through to
        // the runtime.
        if (args.length == 1 && (args[0].equals("--version") || args[0].equals("-V"))) {
            System.out.println(metadata.name() + " " + metadata.version() + " (runtime " + metadata.runtimeVersion() + ")");
            return;
        }
        // The current working directory, made absolute and normalized, serves as the definition
        // root for every source variant.
        Path definitionRoot = Path.of("").toAbsolutePath().normalize();
        // A parsed bundle, which only schema 3 sets, takes precedence; schema 2 gets the project
        // source and schema 1 the single compiled class.
        JobSource source = metadata.bundle() != null
                ? new PackagedBundleJobSource(metadata, definitionRoot, JobJarMain.class.getClassLoader(), locale)
                : metadata.schemaVersion() == 2
                ? new PackagedProjectJobSource(metadata, definitionRoot, JobJarMain.class.getClassLoader(), locale)
                : new PackagedJobSource(metadata, definitionRoot, JobJarMain.class.getClassLoader(), locale);
        JobRuntime runtime = new JobRuntime(System.out, System.err, System.getenv(), definitionRoot, JobJarMain.class.getClassLoader());
        // The process exit status is whatever executePackaged returns.
        System.exit(runtime.executePackaged(source, args));
    }

    /**
     * Stops one short of the end so that a trailing --lang with no value is ignored, and the first
     * occurrence wins. For example, ["--lang"] gives null and ["x","--lang","de","--lang","fr"]
     * gives "de".
     */
    static String requestedLanguage(String[] args) {
        for (int index = 0; index < args.length - 1; index++) {
            if (args[index].equals("--lang")) return args[index + 1];
        }
        return null;
    }

    /**
     * Creates runRoot/job-resources, owner-only where the file store supports POSIX attributes,
     * and copies each listed resource into it. JobJarException is rethrown as IOException so the
     * prepareRun signature holds.
     */
    private static Path materialize(JobMetadata metadata, Locale locale, Path runRoot, ClassLoader classLoader) throws IOException {
        try {
            FileAttribute<?>[] permissions = Files.getFileStore(runRoot).supportsFileAttributeView("posix")
                    ? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))}
                    : new FileAttribute<?>[0];
            // createDirectory fails when the directory already exists, so a given run root can be
            // materialized only once.
            Path root = Files.createDirectory(runRoot.resolve("job-resources"), permissions);
            for (String file : metadata.resourceFiles()) {
                String normalized;
                // Schema 2 and 3 paths use the stricter projectRelative rule; its
                // IllegalArgumentException becomes a JOB_RESOURCE_PATH error.
                if (metadata.schemaVersion() >= 2) {
                    try { JobMetadata.projectRelative(file, locale); normalized = file; }
                    catch (IllegalArgumentException failure) { throw new JobJarException("JOB_RESOURCE_PATH", failure.getMessage(), failure); }
                } else normalized = safeRelative(file, locale);
                // Checks again after resolving and normalizing that the target stays inside root,
                // independent of the string checks above.
                Path target = root.resolve(normalized).normalize();
                if (!target.startsWith(root)) throw new JobJarException("JOB_RESOURCE_PATH", Messages.format(locale, "job.error.resourceEscapes", file));
                // Intermediate directories get the same permissions when they are created.
                // Files.copy refuses an existing target, so a duplicated name in a schema 1 list,
                // which is not checked for uniqueness, fails here.
                Files.createDirectories(target.getParent(), permissions);
                // A name such as data/a.csv is looked up as
                // META-INF/gretl/job-resources/data/a.csv.
                try (InputStream input = classLoader.getResourceAsStream(RESOURCE_ROOT + normalized)) {
                    if (input == null) throw new JobJarException("JOB_RESOURCE_MISSING", Messages.format(locale, "job.error.resourceMissing", normalized));
                    Files.copy(input, target);
                }
            }
            return root;
        } catch (JobJarException exception) { throw new IOException(exception.getMessage(), exception); }
    }

    /**
     * Schema 1 rule: rejects null, blank, leading slash, backslash, and any ".." substring, so
     * even a name like a..b.txt is refused.
     */
    private static String safeRelative(String value, Locale locale) throws JobJarException {
        if (value == null || value.isBlank() || value.startsWith("/") || value.contains("..") || value.contains("\\")) {
            throw new JobJarException("JOB_RESOURCE_PATH", Messages.format(locale, "job.error.resourcePath", value));
        }
        return value;
    }

    /**
     * Writes one formatted problem line to stderr under code JOB_JAR_STARTUP. The message already
     * carries the exception's own code prefix.
     */
    private static void startupError(JobJarException exception, Locale locale) {
        System.err.println(new TextFormatter(locale).formatProblem(Instant.now(), "JOB_JAR_STARTUP", null, exception.getMessage(), Map.of()));
    }

    /**
     * One record shape for all three schemas. entryClass is null for schemas 2 and 3, bundle is
     * null for 1 and 2, and projectEntries is empty for 1 and 3. The scriptSha256 component holds
     * the script, project or bundle hash depending on the schema.
     */
    public record JobMetadata(
            int schemaVersion, String name, String version, String runtimeVersion, int javaFeatureVersion,
            String entryClass, String entryScript, String resourceRoot, List<String> resourceFiles,
            List<String> sourceFiles, String scriptSha256, List<CompiledProjectScript> projectEntries,
            List<String> defaultTargets, CompiledScriptBundle bundle) {
        /**
         * Leaves bundle null, which is how main recognizes a non-bundle job.
         */
        public JobMetadata(int schema, String name, String version, String runtime, int java, String entryClass,
                String entryScript, String resourceRoot, List<String> resourceFiles, List<String> sourceFiles,
                String hash, List<CompiledProjectScript> entries, List<String> defaults) {
            this(schema, name, version, runtime, java, entryClass, entryScript, resourceRoot, resourceFiles, sourceFiles,
                    hash, entries, defaults, null);
        }
        /**
         * Schema 1 form, with no project entries and no default targets.
         */
        public JobMetadata(int schema, String name, String version, String runtime, int java, String entryClass,
                String entryScript, String resourceRoot, List<String> resourceFiles, List<String> sourceFiles, String hash) {
            this(schema, name, version, runtime, java, entryClass, entryScript, resourceRoot, resourceFiles, sourceFiles,
                    hash, List.of(), List.of());
        }
        /**
         * Copies the lists into immutable ones. List.copyOf rejects null lists and null elements,
         * so every path must supply non-null lists.
         */
        public JobMetadata {
            resourceFiles = List.copyOf(resourceFiles); sourceFiles = List.copyOf(sourceFiles);
            projectEntries = List.copyOf(projectEntries);
            defaultTargets = List.copyOf(defaultTargets);
        }

        /**
         * Decodes the resource as UTF-8 JSON, turns the keys into strings with String.valueOf, and
         * dispatches on schemaVersion. JobJarException thrown inside passes through unchanged.
         * IllegalArgumentException from parsing or bundle validation becomes JOB_METADATA_INVALID,
         * and IOException becomes JOB_METADATA_READ.
         */
        static JobMetadata load(ClassLoader loader, Locale locale) throws JobJarException {
            try (InputStream input = loader.getResourceAsStream(METADATA_RESOURCE)) {
                if (input == null) throw new JobJarException("JOB_METADATA_MISSING", Messages.format(locale, "job.error.metadataMissing", METADATA_RESOURCE));
                Object parsed = Json.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                if (!(parsed instanceof Map<?, ?> raw)) throw new JobJarException("JOB_METADATA_INVALID", Messages.get(locale, "job.error.metadataObject"));
                Map<String, Object> value = new LinkedHashMap<>();
                raw.forEach((key, item) -> value.put(String.valueOf(key), item));
                // integer truncates, so a schemaVersion of 2.5 is routed to projectMetadata. That
                // method then rejects it because its double value is not 2.0.
                int schema = integer(value, "schemaVersion", locale);
                if (schema == 3) return bundleMetadata(value, locale);
                if (schema == 2) return projectMetadata(value, locale);
                if (schema != 1) throw new JobJarException("JOB_METADATA_VERSION", Messages.format(locale, "job.error.metadataVersion", schema));
                return new JobMetadata(schema, text(value, "name", locale), text(value, "version", locale),
                        text(value, "runtimeVersion", locale), integer(value, "javaFeatureVersion", locale),
                        text(value, "entryClass", locale), text(value, "entryScript", locale), text(value, "resourceRoot", locale),
                        strings(value, "resourceFiles", locale), strings(value, "sourceFiles", locale), text(value, "scriptSha256", locale));
            } catch (IllegalArgumentException exception) {
                throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.project.syntax", exception.getMessage()), exception);
            } catch (IOException exception) { throw new JobJarException("JOB_METADATA_READ", Messages.get(locale, "job.error.metadataRead"), exception); }
        }

        /**
         * The key set must equal these thirteen names exactly, so both missing and extra keys
         * fail, unlike schema 2. Failures here are IllegalArgumentException, which load wraps;
         * uniqueStrings and text throw JobJarException directly.
         */
        private static JobMetadata bundleMetadata(Map<String, Object> value, Locale locale) throws JobJarException {
            Set<String> fields = Set.of("schemaVersion", "name", "version", "runtimeVersion", "javaFeatureVersion",
                    "definitionMode", "bundle", "defaultTargets", "resourceRoot", "resourceFiles", "sourceFiles",
                    "dependencyInventory", "packagerVersion");
            if (!value.keySet().equals(fields) || !(value.get("schemaVersion") instanceof Number n) || n.doubleValue() != 3.0
                    || !(value.get("javaFeatureVersion") instanceof Number j) || j.doubleValue() != 25.0
                    || !RESOURCE_ROOT.equals(text(value, "resourceRoot", locale))
                    || !"META-INF/gretl/dependencies.json".equals(text(value, "dependencyInventory", locale)))
                throw new IllegalArgumentException("Invalid bundle job fields");
            String mode = text(value, "definitionMode", locale);
            if (!mode.equals("single") && !mode.equals("project")) throw new IllegalArgumentException("Invalid definition mode");
            // The definition mode, "single" or "project", decides how the bundle is parsed.
            CompiledScriptBundle bundle = CompiledScriptBundle.parse(value.get("bundle"), mode.equals("project"));
            List<String> resources = uniqueStrings(value, "resourceFiles", locale);
            List<String> sources = uniqueStrings(value, "sourceFiles", locale);
            List<String> defaults = uniqueStrings(value, "defaultTargets", locale);
            resources.forEach(path -> projectRelative(path, locale)); sources.forEach(path -> projectRelative(path, locale));
            // Every bundle source id must appear in sourceFiles. Project mode also needs its
            // settings id listed, and single mode must declare no default targets.
            if (!sources.containsAll(bundle.sources().stream().map(CompiledScriptBundle.Source::sourceId).toList())
                    || bundle.projectMode() && !sources.contains(bundle.settingsId())
                    || !bundle.projectMode() && !defaults.isEmpty()) throw new IllegalArgumentException("Invalid bundle source/default inventory");
            // A default target may not be the root project path.
            for (String target : defaults) if (ProjectPath.parseQualified(target).isRoot()) throw new IllegalArgumentException("Invalid bundle default target");
            // packagerVersion must be present as non-blank text; its value is not used.
            text(value, "packagerVersion", locale);
            // entryScript becomes the settings id in project mode, otherwise the source id of the
            // first bundle entry.
            return new JobMetadata(3, text(value, "name", locale), text(value, "version", locale), text(value, "runtimeVersion", locale),
                    25, null, bundle.projectMode() ? bundle.settingsId() : ((FragmentGraphResolver.Entry) bundle.entries().getFirst()).sourceId(), RESOURCE_ROOT,
                    resources, sources, bundle.sha256(), List.of(), defaults, bundle);
        }

        /**
         * Unlike schema 3, this only forbids unknown keys. Required fields are still enforced by
         * the text and integer reads, while packagerVersion may be absent. Every
         * IllegalArgumentException is wrapped below with its already localized message.
         */
        private static JobMetadata projectMetadata(Map<String, Object> value, Locale locale) throws JobJarException {
            try {
                Set<String> fields = Set.of("schemaVersion", "name", "version", "runtimeVersion", "javaFeatureVersion",
                        "project", "settingsFile", "defaultTargets", "entries", "resourceRoot", "resourceFiles", "sourceFiles",
                        "projectSha256", "dependencyInventory", "packagerVersion");
                // project must be the JSON boolean true, not just a truthy value.
                if (!(value.get("schemaVersion") instanceof Number schema) || schema.doubleValue() != 2.0 || !fields.containsAll(value.keySet())
                        || !Boolean.TRUE.equals(value.get("project")) || !"settings.gretl".equals(text(value, "settingsFile", locale))
                        || !RESOURCE_ROOT.equals(text(value, "resourceRoot", locale))
                        || !"META-INF/gretl/dependencies.json".equals(text(value, "dependencyInventory", locale)))
                    throw new IllegalArgumentException(Messages.get(locale, "job.project.fields"));
                String hash = text(value, "projectSha256", locale);
                // The hash must be exactly 64 lowercase hexadecimal characters; uppercase digits
                // are rejected.
                if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException(Messages.get(locale, "job.project.hash"));
                List<String> resources = uniqueStrings(value, "resourceFiles", locale);
                List<String> sources = uniqueStrings(value, "sourceFiles", locale);
                for (String path : resources) projectRelative(path, locale);
                for (String path : sources) projectRelative(path, locale);
                // The fixed settings script must be among the packaged sources because it becomes
                // entryScript.
                if (!sources.contains("settings.gretl")) throw new IllegalArgumentException(Messages.get(locale, "job.project.settingsSource"));
                List<String> defaults = uniqueStrings(value, "defaultTargets", locale);
                for (String target : defaults) if (ProjectPath.parseQualified(target).isRoot()) throw new IllegalArgumentException(Messages.get(locale, "job.project.default"));
                // At least one compiled project entry is required.
                if (!(value.get("entries") instanceof List<?> entries) || entries.isEmpty()) throw new IllegalArgumentException(Messages.get(locale, "job.project.entries"));
                ArrayList<CompiledProjectScript> scripts = new ArrayList<>(); HashSet<ProjectPath> paths = new HashSet<>(); HashSet<String> classes = new HashSet<>();
                for (Object item : entries) {
                    // Each entry needs exactly the three keys, all with string values.
                    if (!(item instanceof Map<?, ?> entry) || !entry.keySet().equals(Set.of("projectPath", "entryScript", "entryClass")))
                        throw new IllegalArgumentException(Messages.get(locale, "job.project.entryFields"));
                    if (!(entry.get("projectPath") instanceof String path) || !(entry.get("entryClass") instanceof String type) || !(entry.get("entryScript") instanceof String script))
                        throw new IllegalArgumentException(Messages.get(locale, "job.project.entryTypes"));
                    ProjectPath project = ProjectPath.parseQualified(path); projectRelative(script, locale);
                    // Rejects a repeated project path or class name, a class name that is not a
                    // dotted Java identifier, and a script absent from sourceFiles. A root project
                    // entry is accepted only as the first entry.
                    if (!paths.add(project) || !classes.add(type)
                            || !type.matches("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*(?:\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)*")
                            || !sources.contains(script) || project.isRoot() && !scripts.isEmpty()) throw new IllegalArgumentException(Messages.format(locale, "job.project.entryInvalid", path));
                    scripts.add(new CompiledProjectScript(project, type, script, ProjectSourceNames.virtualGroovyName(project)));
                }
                // packagerVersion is optional, but when present it must be non-blank text.
                if (value.containsKey("packagerVersion")) text(value, "packagerVersion", locale);
                Object feature = value.get("javaFeatureVersion");
                // The value must be integral: 25.0 passes and 25.5 fails here. main then requires
                // it to equal 25.
                if (!(feature instanceof Number number) || number.doubleValue() != number.intValue()) throw new IllegalArgumentException(Messages.get(locale, "job.project.javaInteger"));
                return new JobMetadata(2, text(value, "name", locale), text(value, "version", locale), text(value, "runtimeVersion", locale),
                        integer(value, "javaFeatureVersion", locale), null, "settings.gretl", RESOURCE_ROOT, resources, sources, hash, scripts, defaults);
            } catch (IllegalArgumentException failure) {
                // Catching here means load's own IllegalArgumentException handler never adds the
                // job.project.syntax wrapper to these messages.
                throw new JobJarException("JOB_METADATA_INVALID", failure.getMessage(), failure);
            }
        }

        /**
         * Compares list size with set size; ["a","a"] gives a set of 1 against a list of 2 and is
         * rejected.
         */
        private static List<String> uniqueStrings(Map<String, Object> value, String key, Locale locale) throws JobJarException {
            List<String> list = strings(value, key, locale); if (new HashSet<>(list).size() != list.size()) throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.project.duplicate", key));
            return list;
        }

        /**
         * Validates by throwing only. It rejects blank values, backslashes, colons, control
         * characters, absolute paths, leading "..", anything that normalization would change, and
         * empty segments. For example, "a/./b" normalizes to "a/b" and fails, "a/../b" becomes "b"
         * and fails, and "a//b" or "a/" yield an empty segment.
         */
        private static void projectRelative(String value, Locale locale) {
            if (value.isBlank() || value.contains("\\") || value.contains(":") || value.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException(Messages.format(locale, "job.project.path", value));
            Path path = Path.of(value); if (path.isAbsolute() || path.startsWith("..") || !path.normalize().toString().replace('\\', '/').equals(value)
                    || Arrays.asList(value.split("/", -1)).contains(""))
                throw new IllegalArgumentException(Messages.format(locale, "job.project.path", value));
        }
        /**
         * A missing key yields null and fails the same way as a blank or non-string value.
         */
        private static String text(Map<String, Object> value, String key, Locale locale) throws JobJarException {
            Object item = value.get(key); if (item instanceof String text && !text.isBlank()) return text;
            throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.error.metadataFieldMissing", key));
        }
        /**
         * Accepts any JSON number and truncates it with intValue.
         */
        private static int integer(Map<String, Object> value, String key, Locale locale) throws JobJarException {
            Object item = value.get(key); if (item instanceof Number number) return number.intValue();
            throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.error.metadataFieldNumber", key));
        }
        /**
         * The value must be a list, and every element must be a string; null elements also fail.
         */
        private static List<String> strings(Map<String, Object> value, String key, Locale locale) throws JobJarException {
            Object item = value.get(key); if (!(item instanceof List<?> list)) throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.error.metadataFieldList", key));
            List<String> result = new ArrayList<>(); for (Object element : list) { if (element instanceof String text) result.add(text); else throw new JobJarException("JOB_METADATA_INVALID", Messages.format(locale, "job.error.metadataListText", key)); }
            return result;
        }
    }

    /**
     * The message is prefixed with the code, for example "JOB_RESOURCE_PATH: ...". That prefix is
     * what startupError and the IOException wrapper show.
     */
    static final class JobJarException extends Exception {
        private static final long serialVersionUID = 1L;
        private final String code;
        JobJarException(String code, String message) { super(code + ": " + message); this.code = code; }
        JobJarException(String code, String message, Throwable cause) { super(code + ": " + message, cause); this.code = code; }
    }

    /**
     * Schema 1 source, which loads the precompiled class entryClass through the JAR's class
     * loader. The two subclasses reuse its fields, display file, resource preparation, name and
     * hash, and override only load and projectMode.
     */
    static class PackagedJobSource implements JobSource {
        final JobMetadata metadata; final Path jobRoot; final ClassLoader classLoader; final Locale locale;
        PackagedJobSource(JobMetadata metadata, Path jobRoot, ClassLoader classLoader, Locale locale) { this.metadata = metadata; this.jobRoot = jobRoot; this.classLoader = classLoader; this.locale = locale; }
        @Override public Path displayFile() { return Path.of(metadata.entryScript()); }
        @Override public Path jobRoot() { return jobRoot; }
        @Override public Path prepareRun(Path runRoot) throws IOException { return materialize(metadata, locale, runRoot, classLoader); }
        @Override public String jobName() { return metadata.name(); }
        /**
         * For schema 2 and 3 metadata this returns the project or bundle hash stored in the same
         * component.
         */
        @Override public String sha256() { return metadata.scriptSha256(); }
        @Override public JobDefinition load(OperationRegistry registry, Path startCwd, UserMessageSink sink) {
            DefinitionEnvironment environment = new DefinitionEnvironment(registry, jobRoot, startCwd, sink, locale);
            return new GroovyJobLoader().loadCompiled(metadata.entryClass(), displayFile(), environment, classLoader);
        }
    }

    /**
     * Whether the job runs in project mode comes from the parsed bundle; the bundle and its
     * default targets go to the bundle loader.
     */
    static final class PackagedBundleJobSource extends PackagedJobSource {
        PackagedBundleJobSource(JobMetadata metadata, Path root, ClassLoader loader, Locale locale) { super(metadata, root, loader, locale); }
        @Override public boolean projectMode() { return metadata.bundle().projectMode(); }
        @Override public JobDefinition load(OperationRegistry registry, Path startCwd, UserMessageSink sink) {
            return new GroovyJobLoader().loadCompiledBundle(metadata.bundle(), metadata.defaultTargets(),
                    new DefinitionEnvironment(registry, jobRoot, startCwd, sink, locale), classLoader);
        }
    }

    /**
     * Always runs in project mode, passing the validated entry list and default targets to the
     * project loader.
     */
    static final class PackagedProjectJobSource extends PackagedJobSource {
        PackagedProjectJobSource(JobMetadata metadata, Path root, ClassLoader loader, Locale locale) { super(metadata, root, loader, locale); }
        @Override public boolean projectMode() { return true; }
        @Override public JobDefinition load(OperationRegistry registry, Path startCwd, UserMessageSink sink) {
            return new GroovyJobLoader().loadCompiledProject(metadata.projectEntries(), metadata.defaultTargets(),
                    new DefinitionEnvironment(registry, jobRoot, startCwd, sink, locale), classLoader);
        }
    }
}
