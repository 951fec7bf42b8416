/*
 * Checks GameModel's rules with plain JUnit on its one shared instance, reset before each test:
 * which cells match the 3×3 pattern, the time bonus, the shrinking limit, the best score and
 * off-board neighbours.
 */
package com.brarato.patternmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameModelTest {
    GameModel model = GameModel.getInstance();

    @Before
    public void freshGame() {
        model.reset();
    }

    boolean blockEqualsPattern(int x, int y) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (model.getCell(x - 1 + i, y - 1 + j) != model.getPatternCell(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void matchesOnlyCentresOfBlocksEqualToPattern() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Edge cells cannot be block centres, and the short-circuit && keeps
                // blockEqualsPattern from reading cells off the 10×10 board.
                boolean inner = x > 0 && y > 0 && x < 9 && y < 9;
                assertEquals(x + "," + y, inner && blockEqualsPattern(x, y), model.matchesPattern(x, y));
            }
        }
        // Makes sure at least the model's own pattern position matches, so the loop cannot pass
        // with no match at all.
        assertTrue(model.matchesPattern(model.getPatternX(), model.getPatternY()));
    }

    @Test
    public void bonusIsPercentOfTimeLeftBeforeTheRoundMovesOn() {
        // 5999 of 12000 ms is 49.99 percent, truncated to 49; round 1 then starts with 12000 - 50
        // = 11950 ms.
        model.setTimeLeft(5999);
        model.nextRound();

        assertEquals(49, model.getBonus());
        assertEquals(49, model.getScore());
        assertEquals(1, model.getRound());
        assertEquals(11950, model.getTimeLeft());
    }

    @Test
    public void limitShrinksEachRoundDownTo5000() {
        assertEquals(12000, model.getTimeLimit(), 0);
        // The limit reaches 5000 at round 140, and round 141 checks that it stays there.
        for (int round = 1; round <= 141; round++) {
            model.nextRound();
            assertEquals(Math.max(5000, 12000 - round * 50), model.getTimeLimit(), 0);
        }
    }

    @Test
    public void bestOnlyRisesAndResetKeepsIt() {
        int best = model.getHighScore();
        model.setHighScore(best - 1);
        assertEquals(best, model.getHighScore());

        // (best + 1) * 120 ms is best + 1 percent of 12000, so this one round scores exactly best
        // + 1.
        model.setTimeLeft((best + 1) * 120);
        model.nextRound();
        model.commitScore();
        assertEquals(best + 1, model.getHighScore());
        model.reset();
        model.commitScore();
        assertEquals(0, model.getScore());
        assertEquals(0, model.getRound());
        assertEquals(best + 1, model.getHighScore());
    }

    @Test
    public void neighboursOffTheBoardAreMinusOne() {
        int[] neighbours = new int[9];
        model.fillNeighbours(0, 9, neighbours);
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                // From corner (0, 9) only offsets with i >= 0 and j <= 0 stay on the board;
                // entries go row by row at index (j + 1) * 3 + (i + 1).
                boolean onBoard = i >= 0 && j <= 0;
                assertEquals(onBoard ? model.getCell(i, 9 + j) : -1, neighbours[(j + 1) * 3 + (i + 1)]);
            }
        }
    }
}
