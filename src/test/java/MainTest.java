/*
 * Exercises the running Game of Life window end to end. It starts the real application once, finds
 * its Main frame and calls the frame's listener methods directly on the Swing event thread. Setup
 * records the board's starting zoom and offsets, and reset restores them before each test along
 * with a cleared, stopped, gridded board. Helpers build key, mouse and wheel events, fire the
 * Main-owned listeners of menu items, answer modal file choosers from the test thread, and read
 * colours by painting the board into an image. All tests share one static frame and board.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that Main.main opens through the frame's own listeners and menu items.
 */
class MainTest{
    /**
     * These are 24-bit RGB values, compared with pixel(), which masks off alpha. GRID is expected
     * on a grid line and BACKGROUND inside an empty cell.
     */
    private static final int GRID = 0xc0c0c0, BACKGROUND = 0xa0a0a0;
    /**
     * Holds x,y pairs for set(): five cells forming a glider around column 401, row 301.
     */
    private static final int[] GLIDER = { 401, 300, 402, 301, 400, 302, 401, 302, 402, 302 };
    private static Main main;
    private static Board board;
    /**
     * Holds the zoom index, xOffset and yOffset, in that order, as read at startup.
     */
    private static int[] startView;
    /**
     * JUnit fills this static field once, so files written by one test stay in the directory for
     * later tests.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception{
        // The loop below polls every 50 ms until a showing Main frame exists, so the test does not
        // depend on whether main shows it before returning.
        Main.main(new String[0]);
        while(main == null){
            Thread.sleep(50);
            for(Frame f : Frame.getFrames()){
                if(f instanceof Main && f.isShowing()){
                    main = (Main)f;
                }
            }
        }
        // Assumes the board is the first component of the content pane.
        board = (Board)main.getContentPane().getComponent(0);
        startView = new int[]{ board.zoomLevel, board.xOffset, board.yOffset };
    }

    @BeforeEach
    void reset() throws Exception{
        // Restores what every test assumes: no live cells, a stopped simulation, grid lines on and
        // the starting view.
        run(() -> {
            board.initCells();
            board.simRunning = false;
            board.gridLines = true;
            board.zoomLevel = startView[0];
            board.xOffset = startView[1];
            board.yOffset = startView[2];
        });
    }

    private static void run(Runnable r) throws Exception{
        // invokeAndWait blocks until r finishes, so assertions after run() see its effects; an
        // exception thrown in r surfaces as InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    private static Runnable key(int code, int modifiers){
        // Modifiers are extended masks such as CTRL_DOWN_MASK, and only the key code and modifiers
        // carry meaning here.
        return () -> main.keyReleased(new KeyEvent(main, KeyEvent.KEY_RELEASED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Fires the mouse listeners that Main put on the menu item with this text. */
    private static Runnable menu(String text){
        return () -> {
            JMenu simulation = main.getJMenuBar().getMenu(0);
            for(int i = 0; i < simulation.getItemCount(); i++){
                if(simulation.getItem(i).getText().equals(text)){
                    for(MouseListener l : simulation.getItem(i).getMouseListeners()){
                        // Keeps only listeners declared inside Main, so the menu item's own
                        // look-and-feel listeners are not fired.
                        if(l.getClass().getEnclosingClass() == Main.class){
                            l.mouseReleased(new MouseEvent(simulation.getItem(i), MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
                        }
                    }
                }
            }
        };
    }

    private static MouseEvent mouse(int id, int x, int y, int button){
        // The event comes from the board, with coordinates in board pixels and a click count of 1.
        // Drags pass NOBUTTON.
        return new MouseEvent(board, id, 0, 0, x, y, 1, false, button);
    }

    private static void wheel(int rotation) throws Exception{
        // The wheel is turned at 400,300, the centre of the 800x600 board. Negative rotation zooms
        // in.
        run(() -> main.mouseWheelMoved(new MouseWheelEvent(board, MouseEvent.MOUSE_WHEEL, 0, 0, 400, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    /** Runs action on the event thread and answers the file chooser it opens with file. */
    private static void choose(Runnable action, File file) throws Exception{
        // The action runs with invokeLater because the modal chooser blocks its call until
        // answered; invokeAndWait here would deadlock this thread. The latch marks the action's
        // return after the dialog closes.
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            action.run();
            done.countDown();
        });
        JFileChooser[] chooser = new JFileChooser[1];
        while(chooser[0] == null){
            Thread.sleep(50);
            for(Window w : Window.getWindows()){
                // A chooser is recognised as a showing dialog whose first content component is a
                // JFileChooser.
                if(w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JFileChooser){
                    chooser[0] = (JFileChooser)((JDialog)w).getContentPane().getComponent(0);
                }
            }
        }
        run(() -> {
            chooser[0].setSelectedFile(file);
            // Approving on the event thread closes the dialog with the approve option, letting the
            // blocked action continue.
            chooser[0].approveSelection();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static int pixel(int x, int y) throws Exception{
        // The image matches the 800x600 board, so painting covers every pixel read.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        run(() -> board.paint(image.getGraphics()));
        return image.getRGB(x, y) & 0xffffff;
    }

    private static boolean[][] snapshot(){
        // Copies each column separately so later board changes cannot alter the snapshot; cells
        // are indexed [x][y].
        boolean[][] copy = new boolean[board.cells.length][];
        for(int x = 0; x < copy.length; x++){
            copy[x] = board.cells[x].clone();
        }
        return copy;
    }

    /**
     * Only sets cells alive and never clears them. The arguments must be x,y pairs.
     */
    private static void set(int... xy){
        for(int i = 0; i < xy.length; i += 2){
            board.cells[xy[i]][xy[i+1]] = true;
        }
    }

    @Test
    void startOpensTheWindowWithMenuAndGriddedBoard() throws Exception{
        assertEquals("Conway's Game of Life", main.getTitle());
        assertNotNull(main.getIconImage());
        assertEquals("Simulation", main.getJMenuBar().getMenu(0).getText());
        // The six items are the ones the menu() calls use: Next frame, Toggle running, Clear
        // screen, Toggle grid lines, Save state and Open state.
        assertEquals(6, main.getJMenuBar().getMenu(0).getItemCount());
        assertEquals(800, board.getWidth());
        assertEquals(600, board.getHeight());
        assertEquals(25, board.zoomLevels[board.zoomLevel]);
        // At 25 pixels per cell, x=25 lies on the line between the first two columns, while x=12
        // lies inside the first cell.
        assertEquals(GRID, pixel(25, 10));
        assertEquals(BACKGROUND, pixel(12, 10));
    }

    @Test
    void mouseButtonsDrawAndClearCellsAndClicksOffTheGridChangeNothing() throws Exception{
        // A pixel maps to offset plus pixel divided by 25. For example 85/25=3, 110/25=4 and
        // 30/25=1, giving cells x+3 and x+4 in row y+1.
        int x = startView[1], y = startView[2];
        run(() -> {
            main.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 60, 30, MouseEvent.BUTTON1));
            main.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 85, 30, MouseEvent.NOBUTTON));
            main.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 110, 30, MouseEvent.BUTTON1));
        });
        assertTrue(board.cells[x+3][y+1] && board.cells[x+4][y+1]);
        // Pixel 90 lies in column 3, which is now alive and painted black.
        assertEquals(0, pixel(90, 30));
        run(() -> {
            // The middle button at column 3 leaves the cell alive, while the right button at
            // column 4 kills it.
            main.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 85, 30, MouseEvent.BUTTON2));
            main.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 85, 30, MouseEvent.BUTTON2));
            main.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 110, 30, MouseEvent.BUTTON3));
            main.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 110, 30, MouseEvent.BUTTON3));
        });
        assertTrue(board.cells[x+3][y+1]);
        assertFalse(board.cells[x+4][y+1]);
        boolean[][] before = snapshot();
        run(() -> {
            // With xOffset 790, pixel 400 maps to column 790+16=806, past the 800 columns, so the
            // click must change nothing and not throw.
            board.xOffset = 790;
            main.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 400, 30, MouseEvent.BUTTON1));
            main.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 400, 30, MouseEvent.BUTTON1));
        });
        assertArrayEquals(before, board.cells);
    }

    @Test
    void nextFrameFromMenuAndSpaceFollowsConwaysRulesWithoutWrapping() throws Exception{
        // A line of three against the left edge, a plus whose centre has four neighbours, and a block.
        set(0, 10, 0, 11, 0, 12, 50, 49, 49, 50, 50, 50, 51, 50, 50, 51, 100, 100, 100, 101, 101, 100, 101, 101);
        run(menu("Next frame"));
        // The vertical three turns horizontal, but only columns 0 and 1 appear, since there is no
        // column -1 and no wrap to 799.
        assertTrue(board.cells[0][11] && board.cells[1][11]);
        assertFalse(board.cells[0][10] || board.cells[0][12] || board.cells[799][11]);
        assertFalse(board.cells[50][50]);
        // The centre dies with four neighbours, while (49,50) keeps three neighbours and (49,49)
        // is born with three. The block stays stable.
        assertTrue(board.cells[49][50] && board.cells[49][49]);
        assertTrue(board.cells[100][100] && board.cells[101][101]);
        run(key(KeyEvent.VK_SPACE, 0));
        // Each of the two remaining cells has a single neighbour, so both die.
        assertFalse(board.cells[0][11] || board.cells[1][11]);
        assertTrue(board.cells[100][100] && board.cells[101][101]);
    }

    @Test
    void enterRunsTheTimerAtAboutFifteenGenerationsASecondAndTheMenuStopsIt() throws Exception{
        set(GLIDER);
        // The reference board is stepped alone to count how many generations the timer ran.
        Board reference = new Board();
        reference.cells = snapshot();
        long started = System.nanoTime();
        run(key(KeyEvent.VK_ENTER, 0));
        Thread.sleep(1000);
        run(menu("Toggle running"));
        long elapsedMillis = (System.nanoTime() - started) / 1000000;
        Thread.sleep(200);
        boolean[][] stopped = snapshot();
        int generations = 0;
        // The cap of 100 ends the loop if no generation matches; a glider never repeats, so the
        // first match gives the count.
        while(generations < 100 && !Arrays.deepEquals(reference.cells, stopped)){
            reference.nextFrame();
            generations++;
        }
        // Expects one generation per 66 ms, about fifteen a second, within three. For example,
        // 1050 ms gives about 16.
        assertTrue(Math.abs(generations - elapsedMillis / 66.0) <= 3, generations + " generations in " + elapsedMillis + " ms");
        Thread.sleep(200);
        // Cells unchanged 200 ms later show the menu stopped the timer.
        assertArrayEquals(stopped, board.cells);
    }

    @Test
    void clearScreenKillsEveryCell() throws Exception{
        set(GLIDER);
        set(0, 0, 799, 599);
        run(menu("Clear screen"));
        assertArrayEquals(new boolean[800][600], board.cells);
    }

    @Test
    void gridLinesToggleFromMenuAndCtrlGAlone() throws Exception{
        run(menu("Toggle grid lines"));
        // Grid lines start on after reset, so one toggle shows background on the line pixel.
        assertEquals(BACKGROUND, pixel(25, 10));
        run(key(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));
        assertEquals(GRID, pixel(25, 10));
        // Ctrl with Shift or Alt, and G alone, must not toggle, so the grid stays on.
        run(key(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        run(key(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
        run(key(KeyEvent.VK_G, 0));
        assertTrue(board.gridLines);
    }

    @Test
    void arrowKeysPanOneCellAndOffsetsAreClamped() throws Exception{
        run(key(KeyEvent.VK_RIGHT, 0));
        run(key(KeyEvent.VK_DOWN, 0));
        assertEquals(startView[1] + 1, board.xOffset);
        assertEquals(startView[2] + 1, board.yOffset);
        run(() -> {
            board.xOffset = 0;
            board.yOffset = 600;
        });
        run(key(KeyEvent.VK_LEFT, 0));
        run(key(KeyEvent.VK_DOWN, 0));
        assertEquals(0, board.xOffset);
        // Down from 600 is clamped to 600 minus the rows that fit the frame's height at 25 pixels.
        assertEquals(600 - main.getHeight() / 25, board.yOffset);
        run(() -> board.xOffset = 800);
        run(key(KeyEvent.VK_RIGHT, 0));
        run(key(KeyEvent.VK_UP, 0));
        assertEquals(800 - main.getWidth() / 25, board.xOffset);
        // Up moves one row from the clamped offset, giving 599 minus the rows that fit.
        assertEquals(599 - main.getHeight() / 25, board.yOffset);
        // At 1 pixel per cell the frame holds more rows than the grid, so the offset goes to 0.
        run(() -> {
            // Index 0 is 1 pixel per cell, as the wheel test shows. Here 600 minus the frame
            // height is negative, so the clamp yields 0.
            board.zoomLevel = 0;
            board.yOffset = 600;
        });
        run(key(KeyEvent.VK_DOWN, 0));
        assertEquals(0, board.yOffset);
    }

    @Test
    void wheelZoomsAroundTheCentreAndStopsAtBothEnds() throws Exception{
        wheel(-1);
        assertEquals(50, board.zoomLevels[board.zoomLevel]);
        // Keeping the centre column fixed: 400/25=16 columns left of centre before and 400/50=8
        // after, so xOffset grows by 8.
        assertEquals(startView[1] + 8, board.xOffset);
        int y = board.yOffset;
        // Already at 50 pixels, a further zoom-in changes neither zoom nor offsets.
        wheel(-1);
        assertEquals(50, board.zoomLevels[board.zoomLevel]);
        assertEquals(startView[1] + 8, board.xOffset);
        assertEquals(y, board.yOffset);
        for(int i = 0; i < 6; i++){
            wheel(1);
        }
        assertEquals(1, board.zoomLevels[board.zoomLevel]);
        // At 1 pixel per cell all 800 columns fit the width, so xOffset clamps to 0.
        assertEquals(0, board.xOffset);
    }

    @Test
    void ctrlSSavesTheJgolTextAndAppendsTheExtension() throws Exception{
        set(0, 2, 0, 3, 2, 0);
        choose(key(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), new File(dir, "pattern"));
        // The expected text shows column 0 as two dead cells then OO, an empty column 1 and O for
        // column 2. The 797 further semicolons close the rest, 800 columns in all.
        assertEquals("JGOL:2OO;;O;" + ";".repeat(797), Files.readString(new File(dir, "pattern.jgl").toPath()));
    }

    @Test
    void savedPatternOpensBackWithCtrlOOverAFilledBoard() throws Exception{
        set(GLIDER);
        boolean[][] saved = snapshot();
        choose(menu("Save state"), new File(dir, "glider.jgl"));
        run(board::initCells);
        set(399, 300, 402, 300, 700, 0, 799, 599);
        // The name lacks .jgl, yet the glider saved as glider.jgl must load.
        choose(key(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), new File(dir, "glider"));
        assertArrayEquals(saved, board.cells);
    }

    @Test
    void openOfAMissingOrForeignFileLeavesTheBoard() throws Exception{
        set(GLIDER);
        boolean[][] before = snapshot();
        choose(menu("Open state"), new File(dir, "missing"));
        assertArrayEquals(before, board.cells);
        // The file has the .jgl name but not the JGOL header, and must leave the board as it was.
        Files.writeString(new File(dir, "foreign.jgl").toPath(), "HELLO;O;O;");
        choose(menu("Open state"), new File(dir, "foreign.jgl"));
        assertArrayEquals(before, board.cells);
    }
}
