package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.tools.ToolProvider;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Boots the stand-in server in a folder and loads ReplayCore from its plugin.yml through a
 * child-first class loader, which can hide classes (a missing runtime, missing Paper markers) or
 * put a small test runtime in place of the modern one, so the front of house runs as it does
 * after a licensed start.
 */
final class TestServer implements AutoCloseable {

    /** Where the build put the plug-in's (and the stand-ins') classes. */
    private static final URL CLASSES = ReplayCorePlugin.class.getProtectionDomain().getCodeSource().getLocation();

    /** A runtime whose start() succeeds and which keeps the managed-configuration listener. */
    private static final String RUNTIME_SOURCE = "package uk.co.pridenia.replaycore.recorder.modern;\n"
            + "public final class ModernRecorderRuntime"
            + " implements uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime {\n"
            + "  public static java.util.function.Consumer<java.util.Map<String, Object>> listener;\n"
            + "  public ModernRecorderRuntime(org.bukkit.plugin.java.JavaPlugin plugin) { }\n"
            + "  public boolean start() { return true; }\n"
            + "  public void stop() { }\n"
            + "  public void setManagedConfigurationListener("
            + "java.util.function.Consumer<java.util.Map<String, Object>> l) { listener = l; }\n"
            + "}\n";

    private static byte[] runtimeBytes;

    final StandInServer server;
    final JavaPlugin plugin;
    private final ClassLoader loader;

    private TestServer(final Path folder, final ClassLoader loader) {
        this.loader = loader;
        this.server = StandInServer.boot(folder.toFile());
        this.plugin = server.loadPlugin(loader);
        server.enable(plugin);
    }

    /** The plug-in with the test runtime in place of the modern one; it stays enabled. */
    static TestServer started(final Path folder) throws IOException {
        final TestServer host = new TestServer(folder, new PluginLoader(
                Map.of(PlatformRouter.MODERN_RUNTIME_CLASS, testRuntime()), Set.of()));
        assertTrue(host.plugin.isEnabled(), () -> String.join("\n", host.server.log()));
        return host;
    }

    /** The plug-in on a server where the named classes cannot be found. */
    static TestServer without(final Path folder, final String... absent) {
        return new TestServer(folder, new PluginLoader(Map.of(), new HashSet<>(Arrays.asList(absent))));
    }

    /** Writes {@code text} to {@code path} under the plug-in's data folder (plugins/ReplayCore). */
    static Path write(final Path folder, final String path, final String text) throws IOException {
        final Path file = folder.resolve("plugins/ReplayCore").resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** A joined player; an operator when {@code op}. */
    StandInPlayer player(final String name, final boolean op) {
        final StandInPlayer player = server.addPlayer(name);
        player.setOp(op);
        return player;
    }

    /** Runs {@code line} as {@code sender} and returns what it was sent, colour codes removed. */
    List<String> run(final CommandSender sender, final String line) {
        return saidDuring(sender, () -> server.dispatch(sender, line));
    }

    /** What {@code sender} was sent while {@code action} ran, colour codes removed. */
    List<String> saidDuring(final CommandSender sender, final Runnable action) {
        final int before = said(sender).size();
        action.run();
        return new ArrayList<>(said(sender).subList(before, said(sender).size()));
    }

    List<String> said(final CommandSender sender) {
        final List<String> raw = sender instanceof StandInPlayer ? ((StandInPlayer) sender).messages()
                : server.console().messages();
        final List<String> out = new ArrayList<>();
        raw.forEach(line -> out.add(plain(line)));
        return out;
    }

    /** The listener the plug-in handed to the (test) runtime. */
    @SuppressWarnings("unchecked")
    Consumer<Map<String, Object>> managedListener() throws ReflectiveOperationException {
        return (Consumer<Map<String, Object>>) loader.loadClass(PlatformRouter.MODERN_RUNTIME_CLASS)
                .getField("listener").get(null);
    }

    static String plain(final String text) {
        return text == null ? null : text.replaceAll("\u00A7.", "");
    }

    @Override
    public void close() {
        server.shutdown();
    }

    private static synchronized byte[] testRuntime() throws IOException {
        if (runtimeBytes == null) {
            final Path dir = Files.createTempDirectory("rc-runtime");
            final Path source = Files.writeString(dir.resolve("ModernRecorderRuntime.java"), RUNTIME_SOURCE,
                    StandardCharsets.UTF_8);
            final String classPath;
            try {
                classPath = Path.of(CLASSES.toURI()).toString();
            } catch (final java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none",
                    "-d", dir.toString(), "-cp", classPath, source.toString()));
            runtimeBytes = Files.readAllBytes(dir.resolve(
                    PlatformRouter.MODERN_RUNTIME_CLASS.replace('.', '/') + ".class"));
        }
        return runtimeBytes;
    }

    /**
     * Loads ReplayCore's own classes itself (so hidden and replaced ones take effect for them),
     * everything else (org.bukkit, standin, ...) through the test's class loader.
     */
    private static final class PluginLoader extends URLClassLoader {
        private final Map<String, byte[]> replaced;
        private final Set<String> absent;

        PluginLoader(final Map<String, byte[]> replaced, final Set<String> absent) {
            super(new URL[] {CLASSES}, TestServer.class.getClassLoader());
            this.replaced = replaced;
            this.absent = absent;
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            if (absent.contains(name)) {
                throw new ClassNotFoundException(name);
            }
            if (!name.startsWith("uk.co.pridenia.replaycore.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    final byte[] bytes = replaced.get(name);
                    loaded = bytes != null ? defineClass(name, bytes, 0, bytes.length) : findClass(name);
                }
                return loaded;
            }
        }
    }
}
