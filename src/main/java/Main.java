/*
 * Opens a window around a Board and turns menu, mouse, wheel and keyboard input into changes of
 * the board's public fields. It also saves and loads boards as .jgl text files. The constructor
 * builds the UI, clears the grid and starts a timer whose ticks step the board while simRunning is
 * set. A mouse press records its button so drags paint with it, and the release applies it once
 * more. The wheel and keys change the zoom and offsets and then clamp them through
 * checkForOutOfBoundsOffsets. save and open choose a file into the shared file field, then
 * createFile writes it or openFile reads it.
 */
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

public class Main extends JFrame implements MouseListener, KeyListener, MouseWheelListener, MouseMotionListener{
    private Board gameBoard;
    /**
     * The file last chosen in save or open. createFile and openFile dereference it, so they are
     * only called after a dialog has set it.
     */
    private File file;
    /**
     * Set in mousePressed and reset in mouseReleased, so that mouseDragged applies the button that
     * began the drag.
     */
    private int currMButton = MouseEvent.NOBUTTON;

    private Main(){
        gameBoard = new Board();
        initUI();
        gameBoard.initCells();
        // Ticks every 66 ms from the start, about 15 generations a second. A tick only does work
        // while simRunning is set, and does it on the event thread like every other cell change.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                EventQueue.invokeLater(() -> {
                    if(gameBoard.simRunning){
                        gameBoard.nextFrame();
                        getContentPane().repaint();
                    }
                });
            }
        }, 0l, 66l);
    }

    /**
     * Writes one run-length line. For example, a column with dead, live, live, dead, dead, live
     * cells becomes "1OO2O;": each live cell is preceded by the count of dead cells since the
     * previous one. Dead cells after a column's last live cell are not written, so an all-dead
     * column is just ";". Nothing is written unless the file exists and is writable, and errors
     * are only printed.
     */
    private void createFile(){
        if(file.canWrite()){
            try{
                //Format: "JGOL:" then per column the dead-cell gaps before each live cell ("<gap>O"), columns ended by ";"
                String text = "JGOL:";
                for(int x = 0; x < gameBoard.cells.length; x++){
                    int sequenceLength = 0;
                    for(int y = 0; y < gameBoard.cells[x].length; y++){
                        if(gameBoard.cells[x][y]){
                            if(sequenceLength > 0){
                                text += sequenceLength;
                                sequenceLength = 0;
                            }
                            text += "O";
                        } else {
                            sequenceLength++;
                        }
                    }
                    text += ";";
                }
                // FileWriter without the append flag replaces whatever the file held before.
                FileWriter fw = new FileWriter(file.getAbsolutePath());
                fw.write(text);
                fw.close();
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows a save dialog that lists only directories and names ending in .jgl. The method adds
     * the extension when it is missing and creates the file if needed, then hands off to
     * createFile. Any exception is dropped without a message, and the panel is repainted either
     * way.
     */
    private void save(){
        try{
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileFilter(){
                @Override
                public boolean accept(File file){
                    return (file.getName().length() > 4 && file.getName().substring(file.getName().length() - 4).equals(".jgl")) || file.isDirectory();
                }
                @Override
                public String getDescription(){
                    return "Java Game of Life files (*.jgl)";
                }
            });
            int returnValue = fc.showSaveDialog(gameBoard);
            if(returnValue == JFileChooser.APPROVE_OPTION){
                file = fc.getSelectedFile();
                // Names shorter than four characters cannot end in ".jgl" and are extended too.
                // For example, "glider" becomes "glider.jgl".
                if((file.getName().length() < 4) || !(file.getName().substring(file.getName().length() - 4).equals(".jgl"))){
                    file = new File(file.getAbsolutePath() + ".jgl");
                }
                if(!file.exists()){
                    // File.canWrite is false for a file that does not exist yet, so it must be
                    // created first or createFile would write nothing.
                    file.createNewFile();
                }
                createFile();
            }
        } catch (Exception ex){}
        getContentPane().repaint();
    }

    /**
     * Decodes the format written by createFile into the grid, one column per ";"-ended section.
     * Each listed column is cleared before its live cells are set. Columns beyond those listed
     * keep their current state. A first line that does not start with "JGOL:" leaves the board
     * unchanged. For example, "1OO2O" sets rows 1, 2 and 5.
     */
    private void openFile(){
        if(file.canRead()){
            try(Scanner sc = new Scanner(file)){
                // Only the first line is read. An empty file, or a line under 5 characters, throws
                // an unchecked exception that closes the Scanner and is caught in open, not here.
                String line = sc.nextLine();
                if(line.substring(0, 5).equals("JGOL:")){
                    line = line.substring(5);
                    // The -1 limit keeps the empty string after the final ";", so the last element
                    // is always that remainder and length-1 is the column count. For example,
                    // "O;;" splits into three parts and covers two columns.
                    String[] sequences = line.split(";", -1);
                    for(int x = 0; x < sequences.length-1; x++){
                        String s = sequences[x];
                        for(int y = 0; y < gameBoard.cells[x].length; y++){
                            gameBoard.cells[x][y] = false;
                        }
                        // An empty section is an all-dead column and stays as cleared above.
                        if(!s.equals("")){
                            int y = 0;
                            String part = "";
                            for(int a = 0; a < s.length(); a++){
                                char c = s.charAt(a);
                                if(c == 'O'){
                                    if(part.length() > 0){
                                        // Skips the pending run of dead cells before placing the
                                        // live one. Without a preceding number, the cell goes at
                                        // the current row.
                                        y += Integer.parseInt(part);
                                        part = "";
                                    }
                                    gameBoard.cells[x][y] = true;
                                    y++;
                                } else{
                                    // Digits accumulate as text, so gaps of several digits such as
                                    // "12" are parsed as one number.
                                    part += c;
                                }
                            }
                        }
                    }
                }
            } catch (IOException ie){}
        }
    }

    /**
     * Mirrors save, with the same filter and the same ".jgl" completion, but reads through
     * openFile. A chosen name that does not exist fails openFile's canRead check and changes
     * nothing. Exceptions thrown while decoding, such as a short first line, end up in the empty
     * catch here.
     */
    private void open(){
        try{
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileFilter(){
                @Override
                public boolean accept(File file){
                    return (file.getName().length() > 4 && file.getName().substring(file.getName().length() - 4).equals(".jgl")) || file.isDirectory();
                }
                @Override
                public String getDescription(){
                    return "Java Game of Life files (*.jgl)";
                }
            });
            int returnValue = fc.showOpenDialog(gameBoard);
            if(returnValue == JFileChooser.APPROVE_OPTION){
                file = fc.getSelectedFile();
                if((file.getName().length() < 4) || !(file.getName().substring(file.getName().length() - 4).equals(".jgl"))){
                    file = new File(file.getAbsolutePath() + ".jgl");
                }
                openFile();
            }
        } catch (Exception ex){}
        getContentPane().repaint();
    }

    /**
     * Builds the Simulation menu, sizes the panel and frame, and connects this object as the input
     * listener. Each menu item acts in mouseReleased on the item rather than through an action
     * listener. Ctrl+G, Ctrl+S, Ctrl+O, Space and Enter from the tooltips are handled separately
     * in keyReleased.
     */
    private void initUI(){
        JMenuBar menuBar = new JMenuBar();
        JMenu simulation = new JMenu("Simulation");

        JMenuItem toggleGridLines = new JMenuItem("Toggle grid lines", KeyEvent.VK_G);
        toggleGridLines.setToolTipText("Turn grid lines on or off (Ctrl+G)");
        toggleGridLines.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e) {}
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {
                gameBoard.gridLines = !gameBoard.gridLines;
                getContentPane().repaint();
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        JMenuItem clear = new JMenuItem("Clear screen", KeyEvent.VK_C);
        clear.setToolTipText("Clear the entire space");
        clear.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e){}
            @Override
            public void mousePressed(MouseEvent e){}
            @Override
            public void mouseReleased(MouseEvent e){
                gameBoard.initCells();
                getContentPane().repaint();
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        JMenuItem nextFrame = new JMenuItem("Next frame", KeyEvent.VK_N);
        nextFrame.setToolTipText("Simulate one frame (Space)");
        nextFrame.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e) {}
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {
                gameBoard.nextFrame();
                getContentPane().repaint();
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        JMenuItem toggleRun = new JMenuItem("Toggle running", KeyEvent.VK_R);
        toggleRun.setToolTipText("Start/stop the simulation (Enter)");
        toggleRun.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e) {}
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {
                // No repaint here: while running, each timer tick repaints after stepping.
                gameBoard.simRunning = !gameBoard.simRunning;
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        JMenuItem save = new JMenuItem("Save state", KeyEvent.VK_S);
        save.setToolTipText("Save the current state of the simulation (Ctrl+S)");
        save.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e) {}
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {
                save();
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        JMenuItem open = new JMenuItem("Open state", KeyEvent.VK_O);
        open.setToolTipText("Open a simulation file (Ctrl+O)");
        open.addMouseListener(new MouseListener(){
            @Override
            public void mouseClicked(MouseEvent e) {}
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {
                open();
            }
            @Override
            public void mouseEntered(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}
        });
        simulation.add(toggleGridLines);
        simulation.add(clear);
        simulation.add(nextFrame);
        simulation.add(toggleRun);
        simulation.add(save);
        simulation.add(open);
        menuBar.add(simulation);

        this.setJMenuBar(menuBar);
        // The 800 by 600 panel matches the default view. pack then grows the frame by the menu bar
        // and borders, which is why the frame size used for clamping and zooming exceeds the
        // panel's.
        gameBoard.setPreferredSize(new Dimension(800, 600));
        add(gameBoard);
        pack();

        setTitle("Conway's Game of Life");
        // Looked up relative to the location of Main's class.
        URL iconURL = getClass().getResource("gollogo.png");
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // The mouse listeners go on the board, so event coordinates are board pixels as
        // Board.mouseClicked expects. The key listener goes on the frame.
        gameBoard.addMouseListener(this);
        this.addKeyListener(this);
        gameBoard.addMouseWheelListener(this);
        gameBoard.addMouseMotionListener(this);
    }

    /**
     * Uses the frame size, which includes the borders and menu bar. A negative offset goes to 0.
     * One greater than the grid size goes to the grid size minus the visible cell count: 816
     * pixels at 25 per cell is 32 cells, giving xOffset 768, and 0 where more cells than the grid
     * holds would fit. Offsets within the grid size are left alone.
     */
    public void checkForOutOfBoundsOffsets(){
        Dimension frame = this.getSize();
        double width = frame.getWidth();
        double height = frame.getHeight();
        if(gameBoard.xOffset < 0){
            gameBoard.xOffset = 0;
        } else if(gameBoard.xOffset > gameBoard.spaceSizeX){
            gameBoard.xOffset = Math.max(0, gameBoard.spaceSizeX - (int)(width / gameBoard.zoomLevels[gameBoard.zoomLevel]));
        }
        if(gameBoard.yOffset < 0){
            gameBoard.yOffset = 0;
        } else if(gameBoard.yOffset > gameBoard.spaceSizeY){
            gameBoard.yOffset = Math.max(0, gameBoard.spaceSizeY - (int)(height / gameBoard.zoomLevels[gameBoard.zoomLevel]));
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {}
    @Override
    public void mouseDragged(MouseEvent e){
        // Applies the recorded button to the cell under the pointer on each drag event. Cells that
        // the pointer crosses between two events are not touched.
        gameBoard.mouseClicked(e.getX(), e.getY(), currMButton);
        getContentPane().repaint();
    }
    @Override
    public void mouseWheelMoved(MouseWheelEvent e){
        Dimension frame = this.getSize();
        double width = frame.getWidth();
        double height = frame.getHeight();
        // Negated so that rotating away from the user, which gives a negative rotation, raises the
        // index and zooms in.
        int dir = e.getWheelRotation() * -1;
        if(dir != 0){
            int oldZL = gameBoard.zoomLevel;
            gameBoard.zoomLevel += dir;
            // At either end of the zoom table the index is held and the offsets are not adjusted.
            if(gameBoard.zoomLevel < 0){
                gameBoard.zoomLevel = 0;
            } else if (gameBoard.zoomLevel > gameBoard.zoomLevels.length - 1){
                gameBoard.zoomLevel = gameBoard.zoomLevels.length - 1;
            } else {
                // Shifts the offsets by half the change in visible cells so the view's centre
                // stays put. For example, a frame 816 pixels wide going from 25 to 50 pixels per
                // cell shows 32.64 and then 16.32 cells. The difference of -16.32 truncates to
                // -16, so xOffset rises by 16.
                double oldWidth = width / gameBoard.zoomLevels[oldZL];
                double newWidth = width / gameBoard.zoomLevels[gameBoard.zoomLevel];
                double diffWidth = newWidth - oldWidth;
                gameBoard.xOffset -= (int)(diffWidth / 2);

                double oldHeight = height / gameBoard.zoomLevels[oldZL];
                double newHeight = height / gameBoard.zoomLevels[gameBoard.zoomLevel];
                double diffHeight = newHeight - oldHeight;
                gameBoard.yOffset -= (int)(diffHeight / 2);

                checkForOutOfBoundsOffsets();
            }
        }
        getContentPane().repaint();
    }
    @Override
    public void mouseClicked(MouseEvent e) {}
    @Override
    public void mouseReleased(MouseEvent e) {
        // Reset before applying the release, so a later drag without a fresh press uses NOBUTTON.
        // The release itself still sets or clears the cell under the pointer, which is how a
        // single click edits a cell.
        currMButton = MouseEvent.NOBUTTON;
        gameBoard.mouseClicked(e.getX(), e.getY(), e.getButton());
        getContentPane().repaint();
    }
    @Override
    public void mousePressed(MouseEvent e) {
        currMButton = e.getButton();
    }
    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void keyTyped(KeyEvent e) {}
    @Override
    public void keyPressed(KeyEvent e) {}
    @Override
    public void keyReleased(KeyEvent e) {
        // Acts on key release. Each arrow moves the view by one cell, and the Ctrl shortcuts fire
        // only without Shift or Alt.
        switch(e.getKeyCode()){
            case KeyEvent.VK_SPACE:
                gameBoard.nextFrame();
                break;
            case KeyEvent.VK_ENTER:
                gameBoard.simRunning = !gameBoard.simRunning;
                break;
            case KeyEvent.VK_UP:
                gameBoard.yOffset--;
                break;
            case KeyEvent.VK_DOWN:
                gameBoard.yOffset++;
                break;
            case KeyEvent.VK_LEFT:
                gameBoard.xOffset--;
                break;
            case KeyEvent.VK_RIGHT:
                gameBoard.xOffset++;
                break;
            case KeyEvent.VK_O:
                if(e.isControlDown() && !e.isShiftDown() && !e.isAltDown()){
                    open();
                }
                break;
            case KeyEvent.VK_S:
                if(e.isControlDown() && !e.isShiftDown() && !e.isAltDown()){
                    save();
                }
                break;
            case KeyEvent.VK_G:
                if(e.isControlDown() && !e.isShiftDown() && !e.isAltDown()){
                    gameBoard.gridLines = !gameBoard.gridLines;
                }
                break;
        }
        // Runs after every released key, unrelated ones included, so arrow moves past the grid are
        // pulled back at once.
        checkForOutOfBoundsOffsets();
        getContentPane().repaint();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args){
        // Builds and shows the frame on the event thread, where the timer's ticks and all input
        // handlers also touch the board.
        EventQueue.invokeLater(() -> {
            Main ex = new Main();
            ex.setVisible(true);
        });
    }
}
