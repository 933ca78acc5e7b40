/*
 * Keeps the falling-block board as a grid of cell codes (0 empty, 1 to 7 a block image, 8 wall)
 * and draws it with 6-pixel tiles, where the first index gives the screen y and the second the x.
 * check clears full lines in a window of up to four lines and scores them. repaintMap then drops
 * the remaining lines into the gaps and redraws score and level. mapBlockExist records which lines
 * hold anything, so set, check and init must keep it in step with mapdata. Level changes are
 * passed on by adjusting the speed held by BricksMain.
 */
package RalvaLin;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* マップ関連のクラス
*/
public class Map {
    /**
    * 壁のイメージ
    */
    protected Image kabe;

    /**
    * ブロックのイメージ
    */
    protected Image[] blockimage;

    /**
    * マップデータ本体
    */
    protected int[][] mapdata;

    /**
    * 各列にブロックが1つでも存在しているかを示す配列
    * 底辺（画面上は右辺）を基準にして何列消えているかを調べる際に、
    * その列までスキップするのに使用する
    */
    protected boolean[] mapBlockExist;

    /**
    * マップの横幅
    */
    protected int MAP_WIDTH = 128;

    /**
    * マップの縦幅
    */
    protected int MAP_HEIGHT = 128;

    /**
    * マップブロックの横幅
    */
    protected byte BLOCK_COLS = 19;

    /**
    * マップブロックの縦幅
    */
    protected byte BLOCK_ROWS = 12;

    /**
    * これまでに消した列の数
    */
    protected int totalCol;

    /**
    * スコア値
    */
    protected int score;

    /**
    * 以前のレベル
    */
    protected int lastspeed = 1;

    /**
    * コンストラクタ
    */
    public Map() {
        // The first index runs over 19 lines drawn top to bottom, the second over 12 cells across,
        // where cells 0 and 11 are walls.
        mapdata = new int[BLOCK_COLS][BLOCK_ROWS];
        mapBlockExist = new boolean[BLOCK_COLS];
        blockimage = new Image[7];

        try {
            kabe = Image.createImage("/b.png");
            // Loads 1.png to 7.png into blockimage[0..6], so cell code n draws blockimage[n-1]; if
            // a load throws, the later entries stay null.
            for (int i = 0; i < 7; ++i) {
                String file = "/" + (i + 1) + ".png";
                blockimage[i] = Image.createImage(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
    * 基準となる列以降の各列にそろっているブロックがないか判定する
    * @param ds
    * @param col 基準列
    * @return 列にブロックがすべてそろっているときtrue
    */
    public boolean check(Graphics ds, int col) {
        boolean delcols = false;
        int to = col + 4 >= BLOCK_COLS - 1 ? BLOCK_COLS - 1: col + 4;
        int del = 0;
        for (int i = col; i < to; ++i) {
            boolean ok = true;
            // Only the inner cells 1 to 10 are tested, since 0 and 11 always hold wall.
            for (int j = 1; j < BLOCK_ROWS - 1; ++j) {
                if (mapdata[i][j] == 0) {
                    ok = false;
                }
            }
            if (ok) {
                mapBlockExist[i] = false;
                for (int j = 1; j < BLOCK_ROWS - 1; ++j) {
                    mapdata[i][j] = 0;
                }
                deleteRow(ds, i);
                ++del;
                delcols = true;
            }
        }
        totalCol += del;
        // Clearing 1, 2, 3 or 4 lines adds 100, 300, 500 or 800; the four-line window rules out
        // larger counts.
        switch (del) {
        case 1:
            score += 100;
            break;
        case 2:
            score += 300;
            break;
        case 3:
            score += 500;
            break;
        case 4:
            score += 800;
            break;
        }
        return delcols;
    }

    /**
    * 列を消す
    * @param ds
    * @param col 消す列
    */
    protected void deleteRow(Graphics ds, int col) {
        ds.setColor(0x00, 0x00, 0x00);
        // x 6 with width 60 blacks out cells 1 to 10 and leaves both walls drawn.
        ds.fillRect(6, col * 6, 6 * 10, 6);
    }

    /**
    * ブロックを描画する
    * @param ds
    * @param col
    */
    public void drawBlock(Graphics ds, int col) {
        for (int j = 1; j < BLOCK_ROWS - 1; ++j) {
            if (mapdata[col][j] != 0) {
                ds.drawImage(blockimage[mapdata[col][j] - 1],
                        j * 6, col * 6, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
    * 情報を描画する
    * @param ds
    */
    public void drawInfo(Graphics ds) {
        ds.setFont(Font.getDefaultFont());

        ds.setColor(0x80, 0xff, 0xff);
        // The info column starts at x 78, past the right wall, which ends at x 72.
        ds.drawString("ralvaLin", (BLOCK_ROWS + 1) * 6, 1 * 6, Graphics.TOP | Graphics.LEFT);

        ds.setColor(0xff, 0xff, 0x80);
        ds.drawString("Score:", (BLOCK_ROWS + 1) * 6, 1 * 6 + 16, Graphics.TOP | Graphics.LEFT);
        drawScore(ds);

        ds.setColor(0xdf, 0xff, 0xff);
        ds.drawString("Next:", (BLOCK_ROWS + 1) * 6, 70, Graphics.TOP | Graphics.LEFT);

        ds.setColor(0, 255, 255);
        ds.drawString("New", 2, 116, Graphics.TOP | Graphics.LEFT);
        ds.drawString("Option", 96 - 1, 116, Graphics.TOP | Graphics.LEFT);
    }

    /**
    * マップ全体を描画する
    * @param ds
    */
    public void drawMap(Graphics ds) {
        for (int i = BLOCK_COLS - 2; i > 0; --i) {
            for (int j = 1; j < BLOCK_ROWS - 1; ++j) {
                if (mapdata[i][j] != 0) {
                    ds.drawImage(blockimage[mapdata[i][j] - 1],
                            j * 6, i * 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
    * スコア関連のものの描画とラグ調整を行う
    * @param ds
    */
    public void drawScore(Graphics ds) {
        // One level per 5000 points, capped at 9: a score of 12000 gives level 3.
        int lv = score / 5000 + 1;
        if (lv > 9) {
            lv = 9;
        }
        // Only the change since the last call is applied, so repeated calls at the same level
        // leave the speed alone. A score passing 5000 moves lv from 1 to 2 and lowers the speed by
        // one. After init zeroes the score, the next call raises the speed back by the whole
        // difference.
        BricksMain.setSpeed(BricksMain.getSpeed() - lv + lastspeed);
        lastspeed = lv;

        ds.setColor(0);
        // Blacks out the old text first, because this is redrawn without a full repaint.
        ds.fillRect(78, 53, 6 * 8, 16);
        ds.setColor(0, 255, 0);
        ds.drawString("Level: " + Integer.toString(11 - BricksMain.getSpeed()), 78, 53, Graphics.TOP | Graphics.LEFT);

        ds.setColor(0);
        ds.fillRect(78, 36, 6 * 8, 16);
        ds.setColor(0xff, 0xff, 0x80);
        ds.drawString(Integer.toString(score), 78, 36, Graphics.TOP | Graphics.LEFT);
    }

    /**
    * 指定座標のマップ情報を取得する
    * @param col
    * @param ro
    * @return ブロックタイプ
    */
    public int get(int col, int ro) {
        // The first argument indexes across and the second the line; a negative across value reads
        // as empty.
        if (col < 0) {
            return 0;
        }
        return mapdata[ro][col];
    }

    /**
    * これまでに消した列の数を取得する
    * @return
    */
    public int getDelCols() {
        return totalCol;
    }

    /**
    * スコアを取得する
    * @return
    */
    public int getScore() {
        return score;
    }

    /**
    * マップを初期化する
    */
    public void init() {
        score = 0;
        totalCol = 0;

        for (int i = 0; i < BLOCK_COLS; ++i) {
            for (int j = 0; j < BLOCK_ROWS; ++j) {
                mapdata[i][j] = 0;
            }
            mapBlockExist[i] = false;
        }
        for (int ro = 0; ro < BLOCK_COLS; ++ro) {
            mapdata[ro][0] = 8;
            mapdata[ro][BLOCK_ROWS - 1] = 8;
        }
        for (int col = 0; col < BLOCK_ROWS; ++col) {
            mapdata[BLOCK_COLS - 1][col] = 8;
        }
        mapBlockExist[BLOCK_COLS - 1] = true;
    }

    /**
    * マップを描画する
    */
    public void paint(Graphics ds) {
        ds.setColor(0, 0, 0);
        // Draws walls and text only; blocks are drawn by drawMap.
        ds.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);

        for (int ro = 0; ro < BLOCK_COLS; ++ro) {
            for (int col = 0; col < BLOCK_ROWS; ++col) {
                if (mapdata[ro][col] == 8) {
                    ds.drawImage(kabe, col * 6, ro * 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawInfo(ds);
    }

    /**
    * 壁でないマップ要素を最下段に詰める
    * @param ds
    */
    public void repaintMap(Graphics ds) {
        for (int i = BLOCK_COLS - 2; i > 0; --i) {
            // Looks at most four empty lines down and stops at the first occupied one, matching
            // check's limit of four cleared lines.
            if (mapBlockExist[i] && !mapBlockExist[i + 1]) {
                int to = i + 1;
                if (!mapBlockExist[i + 2]) {
                    to = i + 2;
                    if (!mapBlockExist[i + 3]) {
                        to = i + 3;
                        if (!mapBlockExist[i + 4]) {
                            to = i + 4;
                        }
                    }
                }
                deleteRow(ds, i);
                for (int j = 1; j < BLOCK_ROWS - 1; ++j) {
                    mapdata[to][j] = mapdata[i][j];
                    mapdata[i][j] = 0;
                }
                mapBlockExist[i] = false;
                mapBlockExist[to] = true;
                drawBlock(ds, to);
            }
        }
        drawScore(ds);
    }

    /**
    * マップ情報を設定する
    * @param col
    * @param ro
    * @param type
    */
    public void set(int col, int ro, int type) {
        // Marks the line occupied even when type is 0; only check and init clear the flag.
        mapdata[ro][col] = type;
        mapBlockExist[ro] = true;
    }
}
