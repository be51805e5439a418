/** The player's overall level: the mean of the skills of the games, on the 0..99 scale of the level tables. */
public final class Progress {

    static int getLevel() {
        int sum = 0;
        for (int i = 0; i < GameState.skillLevels.length; i++) {
            sum += GameState.skillLevels[i];
        }
        // The mean is divided by 10: skills 500 and 510 give level 50.
        return Math.min(99, sum / GameState.skillLevels.length / 10);
    }
}
