package jaltalix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the game with the mod as a subprocess ({@code java -cp <test class path>
 * net.minecraft.client.main.Main --gameDir DIR}) with the Mesa 4.6 environment, extra JVM options
 * (e.g. {@code -Djaltalix.iris=pack}) and environment variables, feeds it input lines (then closes
 * its input, which quits it once the lines are done) and waits for it to exit.
 */
public final class GameRun {
    /**
     * Limit for the whole run; past it the game is killed and its output goes into the failure.
     */
    private static final long TIMEOUT_SECONDS = 180;

    /** Exit code and the whole output of one run. */
    public record Result(int exitCode, String stdout, String stderr) {
        /** How many lines of stdout and stderr contain the text. */
        public long count(String text) {
            // The newline keeps the last stdout line and the first stderr line from merging into
            // one.
            return (stdout + "\n" + stderr).lines().filter(line -> line.contains(text)).count();
        }
    }

    private GameRun() {
    }

    public static Result run(Path gameDir, List<String> lines, String... jvmOptions) throws IOException, InterruptedException {
        return run(gameDir, lines, Map.of(), jvmOptions);
    }

    public static Result run(Path gameDir, List<String> lines, Map<String, String> env, String... jvmOptions)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        // The same JVM that runs the tests.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(List.of(jvmOptions));
        command.add("-cp");
        // Surefire puts the full test class path in this property; java.class.path is the fallback
        // when tests run outside it.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add("net.minecraft.client.main.Main");
        command.addAll(List.of("--gameDir", gameDir.toString(), "--width", "640", "--height", "480"));
        Files.createDirectories(gameDir);
        // Output goes to files because nothing reads it while the game runs, and an unread pipe
        // could fill up and block the game.
        Path out = Files.createTempFile("game-stdout", ".txt");
        Path err = Files.createTempFile("game-stderr", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
        builder.environment().put("MESA_GL_VERSION_OVERRIDE", "4.6");
        builder.environment().put("MESA_GLSL_VERSION_OVERRIDE", "460");
        // Caller variables go in after the Mesa ones, so they can replace them (e.g. a 4.5
        // override).
        builder.environment().putAll(env);
        Process process = builder.start();
        // Closing this stream ends the game's input, which makes the game quit once it has handled
        // the lines.
        try (OutputStream input = process.getOutputStream()) {
            for (String line : lines) {
                input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The game quit (or crashed) before reading everything; its output says why.
        }
        try {
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // The second wait makes sure the process is gone before its output files are read
                // and deleted.
                process.destroyForcibly().waitFor();
                throw new AssertionError("game did not exit within " + TIMEOUT_SECONDS + " s:\n" + Files.readString(out)
                        + "\n" + Files.readString(err));
            }
            return new Result(process.exitValue(), Files.readString(out), Files.readString(err));
        } finally {
            Files.deleteIfExists(out);
            Files.deleteIfExists(err);
        }
    }
}
