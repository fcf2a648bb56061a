package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Places the images of stubs/fingerprints on the folder scanner, as a user
 * would: each image is moved into the folder whole.
 */
public final class Scanner {

    /**
     * This must be the folder the scanner watches: scanner.dir, or "scanner" by default.
     */
    public static final File FOLDER = new File(System.getProperty("scanner.dir", "scanner")).getAbsoluteFile();
    private static final File IMAGES = new File(System.getProperty("fingerprints.dir", "stubs/fingerprints"));
    private static final AtomicInteger placed = new AtomicInteger();

    static {
        // Empties the folder once, so images left by an earlier run are not taken as fingers
        // placed.
        FOLDER.mkdirs();
        for (File left : FOLDER.listFiles()) {
            left.delete();
        }
    }

    private Scanner() {
    }

    /** Places the finger of the image named (a1, b1, ...) on the scanner. */
    public static void place(String name) throws IOException {
        // The image is written beside the folder and then moved in, so the scanner never reads a
        // half-written file. The counter gives each copy its own name, so one image can be placed
        // again while an earlier copy still waits.
        File part = new File(FOLDER.getParentFile(), name + "-" + placed.incrementAndGet() + ".png");
        Files.copy(new File(IMAGES, name + ".png").toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // ATOMIC_MOVE needs both places on one file system, which is why the copy goes to the
        // folder's parent.
        Files.move(part.toPath(), new File(FOLDER, part.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits until the scanner has taken every image placed. */
    public static void waitTaken() {
        // The scanner deletes each image once it has read it, so an empty folder means every image
        // was taken.
        Ui.waitFor(() -> FOLDER.list().length == 0, "the scanner to take the image");
    }
}
