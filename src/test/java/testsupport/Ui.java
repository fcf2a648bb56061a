package testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Drives the windows as a user would: answers every message, question and
 * prompt that a JOptionPane shows (recording it), clicks with the mouse and
 * waits for what the program does.
 */
public final class Ui {

    /** What a JOptionPane asked: its kind (input, confirm, error, information, warning) and message. */
    public record Prompt(String kind, String message) {
    }

    /** The key typed into each licence prompt; no key is accepted. */
    public static final String KEY = "chave-de-teste";

    /** The answer to the next yes/no questions. */
    public static volatile int confirmAnswer = JOptionPane.YES_OPTION;

    /**
     * Iterating over this list or clearing part of it must hold its lock.
     */
    private static final List<Prompt> prompts = Collections.synchronizedList(new ArrayList<Prompt>());
    private static final Robot robot;

    static {
        try {
            // Where the platform allows no Robot, the constructor throws and this class fails to
            // load.
            robot = new Robot();
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
        // Looks every 100 ms for a JOptionPane that is showing and answers it, so a modal prompt
        // never blocks a test.
        Thread answering = new Thread(() -> {
            while (true) {
                // Swing components are read and changed only on the EDT.
                onEdt(Ui::answer);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Answering JOptionPanes");
        // A daemon thread, so it never keeps the JVM alive.
        answering.setDaemon(true);
        answering.start();
    }

    private Ui() {
    }

    private static void answer() {
        for (Window window : Window.getWindows()) {
            JOptionPane pane = window instanceof JDialog && window.isShowing()
                    ? find((JDialog) window, JOptionPane.class, p -> true) : null;
            // Setting the value below means this pane is answered, so each pane is recorded only
            // once.
            if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                int type = pane.getMessageType();
                // Input comes before confirm. Message types 0 to 2 are ERROR_MESSAGE,
                // INFORMATION_MESSAGE and WARNING_MESSAGE, and any other type gives "message".
                String kind = pane.getWantsInput() ? "input"
                        : pane.getOptionType() == JOptionPane.YES_NO_OPTION ? "confirm"
                        : type >= 0 && type < 3 ? new String[] { "error", "information", "warning" }[type] : "message";
                prompts.add(new Prompt(kind, String.valueOf(pane.getMessage())));
                if (pane.getWantsInput()) {
                    // The input must be set before the value, because setting the value closes the
                    // dialog.
                    pane.setInputValue(KEY);
                }
                pane.setValue(kind.equals("confirm") ? confirmAnswer : JOptionPane.OK_OPTION);
            }
        }
    }

    /** The prompts answered so far, in order. */
    public static List<Prompt> prompts() {
        synchronized (prompts) {
            // A copy made under the lock, which callers may iterate without it.
            return new ArrayList<Prompt>(prompts);
        }
    }

    /** Waits until a prompt with this message has been answered, and forgets the prompts up to it. */
    public static void waitPrompt(String message) {
        waitFor(() -> {
            synchronized (prompts) {
                for (int i = 0; i < prompts.size(); i++) {
                    if (prompts.get(i).message().equals(message)) {
                        // Prompts up to and including the match are dropped, so a later wait for
                        // the same message needs a new prompt.
                        prompts.subList(0, i + 1).clear();
                        return true;
                    }
                }
                return false;
            }
        }, "the message: " + message);
    }

    /**
     * Checks the condition every 50 ms on the calling thread and fails the test after 30 s.
     */
    public static void waitFor(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            robot.delay(50);
        }
    }

    /** Waits until a window of this type shows, and gives it. */
    public static <T extends Window> T window(Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The lambda can't assign a local, so the window found is handed out through the list.
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        }, "a " + type.getSimpleName());
        // Without a window manager, the place Java reports for a new window sometimes isn't the
        // one on screen, and clicks miss; one move makes the two agree.
        T window = found.get(0);
        // Robot.waitForIdle throws on the EDT, so window() must be called from another thread.
        robot.waitForIdle();
        onEdt(() -> window.setLocation(window.getX() + 1, window.getY()));
        robot.waitForIdle();
        return window;
    }

    /** Clicks at a point of the component. */
    public static void click(Component component, int x, int y) {
        Point at = component.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** Clicks the window's top margin, so that it has the focus again. */
    public static void focus(Window window) {
        // Half the width across and 2 pixels below the top inset.
        click(window, window.getWidth() / 2, window.getInsets().top + 2);
        waitFor(window::isFocused, "the focus on " + window.getName());
    }

    /** The button with this text in the container. */
    public static AbstractButton button(Container container, String text) {
        // The first button whose text equals this one exactly, or null.
        return find(container, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The first component of this type in the container that passes the test, or null. */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        return all(container, type).stream().filter(test).findFirst().orElse(null);
    }

    /** The components of this type in the container, in their order. */
    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Nested containers are searched too, each container before its children.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /**
     * invokeAndWait throws an Error on the EDT, so this must be called from another thread.
     */
    public static void onEdt(Runnable action) {
        try {
            EventQueue.invokeAndWait(action);
        } catch (InterruptedException | InvocationTargetException e) {
            // An exception thrown by the action comes back wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
