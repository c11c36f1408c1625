/*
 * Checks two render-side rules through their public entry points. The upload tests call
 * GpuUploadSteps.step with lambdas that log each callback into events, count placeholder draws in
 * boxes and drain a texture counter by the given budget. The log order therefore shows the step
 * sequence: init and sync first, then texture batches, then finish. The debug tests feed
 * PhysicsDebugState.decode raw float arrays and check the vertex counts it derives and when it
 * reuses its last result.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Rules of the gradual GPU upload steps and of the physics debug data decoding. */
class RenderStepRulesTest {

    @Nested
    class UploadSteps {
        /**
         * JUnit makes a new instance of this class for each test, so every test starts with a
         * fresh state, counters and event log.
         */
        private final UploadState state = new UploadState();
        private final AtomicInteger textures = new AtomicInteger();
        private final AtomicInteger boxes = new AtomicInteger();
        private final List<String> events = new ArrayList<>();
        private boolean initResult = true;
        private RuntimeException finishError;

        private GpuUploadSteps.StepResult step() {
            // The upload lambda removes min(budget, remaining) from textures, so a budget of 4 on
            // 6 leaves 2 and then 0. The placeholder lambda counts a draw and always reports
            // success.
            return GpuUploadSteps.step(state, () -> {
                events.add("init");
                return initResult;
            }, budget -> textures.addAndGet(-Math.min(budget, textures.get())), textures::get, () -> {
                events.add("finish");
                if (finishError != null) {
                    throw finishError;
                }
            }, () -> events.add("sync"), () -> boxes.incrementAndGet() > 0,
                    ms -> events.add("initMs"),
                    batch -> events.add("batch " + batch.batchSize + " left " + batch.remaining + " " + batch.progressPercent + "%"),
                    ms -> events.add("finishMs"), error -> events.add("error " + error.getMessage()));
        }

        @Test
        void buffersThenTextureBatchesThenMaterialsWithThePlaceholderUntilReady() {
            textures.set(6);
            assertFalse(step().ready);
            assertEquals(List.of("init", "initMs", "sync"), events);
            GpuUploadSteps.StepResult batch = step();
            assertFalse(batch.ready);
            assertTrue(batch.result, "the placeholder's result is returned while uploading");
            // Six textures with a batch of 4 leave 2, and 4 of 6 truncates to 66 percent.
            assertEquals("batch 4 left 2 66%", events.get(3));
            step();
            // The batch still reports 4 although only 2 textures were left.
            assertEquals("batch 4 left 0 100%", events.get(4));
            // The placeholder drew once on each of the three unfinished steps.
            assertEquals(3, boxes.get());
            GpuUploadSteps.StepResult done = step();
            assertTrue(done.ready && state.complete);
            assertEquals(List.of("finish", "finishMs"), events.subList(5, 7));
            // The fifth step returns the very same result object and logs nothing.
            assertSame(done, step(), "a complete upload does nothing more");
            assertEquals(7, events.size());
        }

        @Test
        void failureIsStickyAndDrawsNoPlaceholder() {
            initResult = false;
            GpuUploadSteps.StepResult result = step();
            // A false init gives neither ready nor a placeholder result, and started stays false.
            assertFalse(result.ready || result.result);
            assertTrue(state.failed && !state.started);
            step();
            assertEquals(List.of("init"), events, "a failed upload is not retried");
            assertEquals(0, boxes.get());
        }

        @Test
        void anExceptionFailsTheUploadAndIsReported() {
            finishError = new IllegalStateException("no materials");
            // With no textures queued, the second step already reaches finish, and its exception
            // becomes the last, error event.
            step();
            GpuUploadSteps.StepResult result = step();
            assertFalse(result.ready);
            assertTrue(state.failed && !state.complete);
            assertEquals("error no materials", events.get(events.size() - 1));
        }
    }

    @Nested
    class DebugData {
        private final PhysicsDebugState debug = new PhysicsDebugState();

        @Test
        void segmentsKeepWholePairsOnly() {
            // Each vertex takes seven floats, so 21 floats are three vertices; the unpaired third
            // is dropped.
            float[] segments = new float[7 * 3];
            DebugDrawData data = debug.decode(segments, 1, false);
            assertEquals(2, data.lineVertexCount());
            assertTrue(data.hasContent());
            assertFalse(debug.decode(new float[7], 2, false).hasContent(), "a lone vertex draws nothing");
        }

        @Test
        void trajectoryBecomesAPathWithAPointPerPosition() {
            // Three xyz positions give three points and two segments, which make four line
            // vertices.
            DebugDrawData data = debug.decode(new float[] {0, 0, 0, 1, 0, 0, 2, 0, 0}, 5, true);
            assertEquals(3, data.pointVertexCount());
            assertEquals(4, data.lineVertexCount());
            // Index 14 is the first float of the third line vertex, the start x of the second
            // segment.
            assertEquals(1.0F, data.lines[2 * 7], "the second segment starts at the second position");
        }

        @Test
        void decodesAgainOnlyForANewFrameOrSource() {
            float[] source = new float[14];
            DebugDrawData first = debug.decode(source, 7, false);
            assertSame(first, debug.decode(source, 7, false));
            assertFalse(first == debug.decode(source, 8, false));
            assertFalse(first == debug.decode(new float[14], 8, false));
            // Frame id -1 turns off reuse even for the same source array.
            assertFalse(debug.decode(source, -1, false) == debug.decode(source, -1, false),
                    "without a published frame id every call decodes");
        }
    }
}
