/*
 * Keeps the state of one game: a square grid of color indices stored row-major at x + width * y, a
 * 3×3 pattern copied from a random spot in that grid, and the score, round and countdown.
 * generatePattern refills the grid and re-copies the pattern, and matchesPattern tests a candidate
 * center against it. nextRound and reset both end by regenerating the board and refilling the
 * timer. The countdown is only lowered by the caller, through setTimeLeft.
 */
package com.brarato.patternmatching;

/**
 * Pure model class, containing all the logic of the game
 */
public class GameModel {
    /**
     * Created on the first getInstance call with a 10×10 grid; the private constructor makes this
     * the only instance.
     */
    private static GameModel instance;

    private int width;
    private int height;

    private int[] cells;
    private int[] pattern;
    //Center of the pattern location
    private int patternX;
    private int patternY;
    private int patternWidth;
    private int patternHeight;
    private int colorCount;
    private int timeLeft;
    private int score;
    private int bonus;
    private int highScore;
    private int round;
    private boolean ready;

    static GameModel getInstance() {
        if (instance == null) {
            instance = new GameModel(10);
        }
        return instance;
    }

    //Not public constructor!
    private GameModel(int size) {
        height = width = size;
        patternWidth = patternHeight = 3;
        cells = new int[width * height];
        pattern = new int[patternWidth * patternHeight];
        colorCount = 7;
        // round is still 0 here, so the first limit is 12000.
        timeLeft = (int) getTimeLimit();
        generatePattern();
    }

    public int getCell(int x, int y) {
        return cells[x + width * y];
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    /**
     * Writes the 3×3 block around (x, y) into neighbours row by row with stride patternWidth, so
     * the array needs at least 9 slots; cells outside the grid become -1, which no color index
     * equals.
     */
    public void fillNeighbours(int x, int y, int[] neighbours) {
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                neighbours[(j + 1) * patternWidth + (i + 1)] = (x + i < 0 || x + i >= width || y + j < 0 || y + j >= height) ? -1 : getCell(x + i, y + j);
            }
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getPatternCell(int x, int y) {
        return pattern[x + patternWidth * y];
    }

    public void generatePattern() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (int) (Math.random() * colorCount);
        }
        // With width 10 this is (int)(8 * r) + 1, so 1 to 8, which keeps the whole 3×3 window
        // inside the grid.
        patternX = (int) ((width - 2) * Math.random()) + 1;
        patternY = (int) ((height - 2) * Math.random()) + 1;
        for (int i = 0; i < patternWidth; i++) {
            for (int j = 0; j < patternHeight; j++) {
                // The pattern is copied from the board itself, so at least one matching center
                // exists.
                pattern[i + patternWidth * j] = getCell(patternX - 1 + i, patternY -  1 + j);
            }
        }
    }

    public void setHighScore(int highScore) {
        if (highScore > this.highScore)
            this.highScore = highScore;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Compares the 3×3 block centered on (x, y) with the pattern cell by cell and stops at the
     * first mismatch; the inner break leaves only the j loop, so the check below ends the i loop.
     */
    public boolean matchesPattern(int x, int y) {
        boolean result = false;
        //Border lines/columns cannot be the center
        if (x >= 1 && y >= 1 && x < width - 1 && y < height - 1) {
            result = true;
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++) {
                    if (getCell(x + i, y + j) != pattern[(i+1) + (j+1) * patternWidth]) {
                        result = false;
                        break;
                    }
                }
                if (!result) //avoid redundant iterations
                    break;
            }
        }
        return result;
    }

    public int getHeight() {
        return height;
    }

    public int getPatternHeight() {
        return patternHeight;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public float getTimeLimit() {
        // Shrinks by 50 ms per round: round 0 gives 12000, round 100 gives 7000, and from round
        // 140 on it stays at 5000.
        return Math.max(5000, 12000 - round * 50);
    }

    public void resetTimer() {
        setTimeLeft((int)getTimeLimit());
    }

    public int getScore() {
        return score;
    }

    public void nextRound() {
        // Percent of this round's limit still left, computed before round++: with a limit of 12000
        // and 6000 ms left, 6000 / 120 = 50.
        bonus = timeLeft / ((int)getTimeLimit() / 100);
        score += bonus;
        round++;
        generatePattern();
        resetTimer();
    }

    public int getHighScore() {
        return highScore;
    }

    public boolean isTimeUp() {
        return timeLeft <= 0;
    }

    public void commitScore() {
        if (score > highScore) {
            highScore = score;
        }
    }

    /**
     * highScore is kept; only the round, score, board and timer restart.
     */
    public void reset() {
        round = 0;
        score = 0;
        generatePattern();
        resetTimer();
    }

    public int getBonus() {
        return bonus;
    }

    public int getPatternX() {
        return patternX;
    }

    public int getPatternY() {
        return patternY;
    }

    public int getRound() {
        return round;
    }

    public boolean isReady() {
        return ready;
    }
}
