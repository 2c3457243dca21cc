/*
 * Pipes each .glsl file under src/main/res/raw through glslangValidator and fails on any nonzero
 * exit, naming the file and quoting the validator's log.
 */
package render.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * Every shader under res/raw compiles as GLSL ES 1.00 (glslangValidator, Debian's glslang-tools).
 */
public class ShaderSourceTest {

    @Test
    public void everyShaderCompiles() throws Exception {
        assumeTrue("glslangValidator not installed", new File("/usr/bin/glslangValidator").canExecute());
        File[] shaders = new File("src/main/res/raw").listFiles((dir, name) -> name.endsWith(".glsl"));
        assertTrue(shaders.length > 0);
        for (File shader : shaders) {
            // A name such as blur_vertex.glsl is checked as a vertex shader, and every other name
            // as a fragment shader.
            String stage = shader.getName().contains("vertex") ? "vert" : "frag";
            Process validator = new ProcessBuilder("glslangValidator", "--stdin", "-S", stage)
                    .redirectErrorStream(true).start();
            validator.getOutputStream().write(Files.readAllBytes(shader.toPath()));
            // Closing stdin marks the end of the input; without it the validator would keep
            // waiting and the read below would block.
            validator.getOutputStream().close();
            String log = new String(validator.getInputStream().readAllBytes());
            assertEquals(shader.getName() + ": " + log, 0, validator.waitFor());
        }
    }
}
