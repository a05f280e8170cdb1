/*
 * Holds an 800 by 600 Game of Life grid, steps it one generation at a time and paints the visible
 * part on a Swing panel. cells is indexed [column][row]. xOffset and yOffset give the grid cell
 * drawn at the panel's top-left corner, and zoomLevels[zoomLevel] gives the pixels per cell.
 * Painting and mouseClicked both map between pixels and cells through these values. Callers change
 * the public fields directly and then repaint.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class Board extends JPanel{
    public int spaceSizeX = 800;
    public int spaceSizeY = 600;
    /**
     * Allocated once from the two sizes above, so changing spaceSizeX or spaceSizeY later does not
     * resize it.
     */
    public boolean[][] cells = new boolean[spaceSizeX][spaceSizeY];
    public int[] zoomLevels = { 1, 2, 5, 10, 25, 50 };//pixels per cell
    /**
     * An index into zoomLevels, not a pixel size: the default 4 selects 25 pixels per cell.
     */
    public int zoomLevel = 4;
    /**
     * The grid column and row drawn at the panel's left and top edges. The defaults show column
     * 360 and row 270 first.
     */
    public int xOffset = 360;
    public int yOffset = 270;
    public boolean simRunning = false;
    public boolean gridLines = true;

    public void initCells(){
        for(int x = 0; x < spaceSizeX; x++){
            for(int y = 0; y < spaceSizeY; y++){
                cells[x][y] = false;
            }
        }
    }

    /**
     * Counts the live cells among the eight around (x, y). Positions outside the grid are skipped
     * rather than wrapped, so a corner cell can count at most 3.
     */
    private int neighboursN(int x, int y){
        int number = 0;
        for(int a = -1; a < 2; a++){
            for(int b = -1; b < 2; b++){
                if((a != 0 || b != 0) && cells.length > x+a && x+a > -1 && cells[x+a].length > y+b && y+b > -1){
                    number += cells[x+a][y+b] ? 1 : 0;
                }
            }
        }
        return number;
    }

    private boolean[][] copyCells(){
        boolean[][] ret = new boolean[spaceSizeX][spaceSizeY];
        for(int x = 0; x < ret.length; x++){
            System.arraycopy(cells[x], 0, ret[x], 0, cells[x].length);
        }
        return ret;
    }

    /**
     * Counts are read only from cells and results are written only to the copy, so every cell is
     * judged on the previous generation. Swapping the array in at the end makes the new generation
     * visible all at once.
     */
    public void nextFrame(){
        boolean[][] newCells = copyCells();
        for(int x = 0; x < cells.length; x++){
            for(int y = 0; y < cells[x].length; y++){
                int n = neighboursN(x, y);
                if(n < 2){
                    newCells[x][y] = false;
                } else if(n < 4){
                    // Here n is 2 or 3. Three neighbours give a live cell either way, while two
                    // only keep a cell that is already alive.
                    newCells[x][y] = n == 3 || cells[x][y];
                } else {
                    newCells[x][y] = false;
                }
            }
        }
        cells = newCells;
    }

    /**
     * Converts panel pixels to a grid cell with integer division. For example, x = 130 at 25
     * pixels per cell is column 5, and adding xOffset 360 gives column 365. Points that map
     * outside the grid change nothing.
     */
    public void mouseClicked(int x, int y, int button){
        int cellCol = (int)Math.floor(x / getZL());
        int cellRow = (int)Math.floor(y / getZL());
        int actualCol = cellCol + xOffset;
        int actualRow = cellRow + yOffset;
        // Button 1 sets a cell live and button 2 is ignored. Any other value, including NOBUTTON,
        // clears the cell.
        if(button != MouseEvent.BUTTON2 && actualCol >= 0 && actualCol < cells.length && actualRow >= 0 && actualRow < cells[actualCol].length){
            cells[actualCol][actualRow] = button == MouseEvent.BUTTON1;
        }
    }

    @Override
    public void paintComponent(Graphics g){
        super.paintComponent(g);
        drawOnCanvas(g);
    }

    private int getZL(){
        return zoomLevels[zoomLevel];
    }

    private void drawCells(Graphics g){
        g.setColor(Color.black);
        // Runs from the offsets to the far edge of the grid. Cells past the panel's right or
        // bottom edge are drawn beyond its visible area.
        for(int a = xOffset; a < cells.length; a++){
            for(int b = yOffset; b < cells[a].length; b++){
                if(cells[a][b]){
                    g.fillRect((a-xOffset) * getZL(), (b-yOffset) * getZL(), getZL(), getZL());
                }
            }
        }
        // Lines are drawn only at 5 pixels per cell or more. They sit on every cell boundary
        // counted from the panel's corner, which stays aligned because the offsets are whole
        // cells.
        if(gridLines  && getZL() > 2){
            int gameWidth = getWidth();
            int gameHeight = getHeight();
            g.setColor(Color.lightGray);
            for(int a = 0; a < (gameWidth / getZL()); a++){
                g.drawLine(a*getZL(), 0, a*getZL(), gameHeight);
            }
            for(int a = 0; a < (gameHeight / getZL()); a++){
                g.drawLine(0, a*getZL(), gameWidth, a*getZL());
            }
        }
    }

    private void drawOnCanvas(Graphics g){
        // Repainted in full before the cells on every paint, so dead cells show as this grey.
        g.setColor(new Color(160, 160, 160));
        g.fillRect(0, 0, getWidth(), getHeight());
        //draws cells

        drawCells(g);
    }
}
