package jaltalix;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

/**
 * One step of a model's gradual GPU upload per call: first the buffers, then textures in small
 * batches, then the materials. Until the upload completes the placeholder is drawn instead.
 */
public final class GpuUploadSteps {
    /** Textures loaded per step while the placeholder shows. */
    static final int BATCH_SIZE = 4;

    private GpuUploadSteps() {
    }

    /** Creates the GPU buffers; false means the model data is not there and the upload fails. */
    @FunctionalInterface
    public interface InitStep {
        boolean getAsBoolean();
    }

    /** Builds the materials once every texture is loaded. */
    @FunctionalInterface
    public interface FinishStep {
        void run();
    }

    /** Figures of one texture batch. */
    public static final class Batch {
        public final int batchSize;
        public final long elapsedMs;
        public final int remaining;
        public final int progressPercent;

        Batch(int batchSize, long elapsedMs, int remaining, int progressPercent) {
            this.batchSize = batchSize;
            this.elapsedMs = elapsedMs;
            this.remaining = remaining;
            this.progressPercent = progressPercent;
        }
    }

    /**
     * {@code ready} is true once the upload is complete and the model may draw; until then
     * {@code result} is what the caller returns (whether the placeholder drew).
     */
    public static final class StepResult {
        /**
         * READY reports true for both fields, so a complete model draws normally. FAILED reports
         * false for both, so a failed model draws nothing and the caller returns false.
         */
        static final StepResult READY = new StepResult(true, true);
        static final StepResult FAILED = new StepResult(false, false);

        public final boolean ready;
        public final boolean result;

        StepResult(boolean ready, boolean result) {
            this.ready = ready;
            this.result = result;
        }
    }

    /** True while the model's upload has neither completed nor failed. */
    public static boolean isUploading(JaltaLixRenderer model) {
        // Reads the same flags that step sets. A model that has not started yet also counts as
        // uploading.
        return !model.uploadState.complete && !model.uploadState.failed;
    }

    /**
     * Advances at most one phase per call: init on the first call, then one batch of BATCH_SIZE
     * textures per call, then the materials. Once complete or failed, every call returns a shared
     * result without doing any work.
     */
    public static StepResult step(UploadState state, InitStep init, IntConsumer loadTextures,
            IntSupplier remainingTextures, FinishStep finish, Runnable syncOutput,
            BooleanSupplier placeholder, LongConsumer onInit, Consumer<Batch> onBatch,
            LongConsumer onFinish, Consumer<Exception> onError) {
        if (state.complete) {
            return StepResult.READY;
        }
        if (state.failed) {
            return StepResult.FAILED;
        }
        long start = System.nanoTime();
        try {
            if (!state.started) {
                if (!init.getAsBoolean()) {
                    state.failed = true;
                    return StepResult.FAILED;
                }
                state.started = true;
                // Clamped at 0, so a negative count from the supplier cannot make the progress
                // figure go wrong.
                state.texturesAtStart = Math.max(0, remainingTextures.getAsInt());
                onInit.accept(elapsedMs(start));
                // The VAOs follow the pipeline's output buffer from the first frame on.
                syncOutput.run();
                // The first call only initialises. Its result is whatever the placeholder draw
                // returned, and texture loading starts on the next call.
                return new StepResult(false, placeholder.getAsBoolean());
            }
            // The remaining count is read again on every call. The call that first finds none left
            // runs finish in that same call.
            if (remainingTextures.getAsInt() > 0) {
                loadTextures.accept(BATCH_SIZE);
                int left = Math.max(0, remainingTextures.getAsInt());
                // The larger of the start and current counts is the total, so the percent stays
                // within 0-100 even if the count grew after init. For example, 12 at start with 4
                // left gives (12 - 4) * 100 / 12 = 66. With no textures at all, it gives 100.
                int total = Math.max(state.texturesAtStart, left);
                int percent = total > 0 ? (total - left) * 100 / total : 100;
                onBatch.accept(new Batch(BATCH_SIZE, elapsedMs(start), left, percent));
                return new StepResult(false, placeholder.getAsBoolean());
            }
            finish.run();
            state.complete = true;
            onFinish.accept(elapsedMs(start));
            return StepResult.READY;
        } catch (Exception error) {
            state.failed = true;
            onError.accept(error);
            return StepResult.FAILED;
        }
    }

    private static long elapsedMs(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
