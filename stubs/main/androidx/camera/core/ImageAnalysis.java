/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/** Frames of the scene go to the analyzer one at a time, the next once the previous is closed. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private Thread feeder;

    private ImageAnalysis() {}

    /**
     * The analyzer is read only when the use case is attached, so an analyzer set after binding
     * gets no frames in this stub, while CameraX starts delivering frames to it.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override public synchronized void attach(byte[] jpeg, int width, int height) {
        detach();
        Executor ex = executor; Analyzer an = analyzer;
        if (an == null) return;
        feeder = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Semaphore closed = new Semaphore(0);
                    SceneFrame f = new SceneFrame(jpeg, width, height, closed::release);
                    ex.execute(() -> an.analyze(f));
                    closed.acquire();
                    Thread.sleep(30);
                }
            } catch (Exception stopped) {
                // unbindAll interrupted us, or the analyzer's executor was shut down
            }
        }, "camera-frames");
        feeder.start();
    }

    @Override public synchronized void detach() {
        if (feeder != null) { feeder.interrupt(); feeder = null; }
    }

    public static final class Builder {
        /**
         * The strategy is ignored in this stub: each frame always waits until the previous one is
         * closed, while CameraX follows the chosen strategy.
         */
        public Builder setBackpressureStrategy(int strategy) { return this; }
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
