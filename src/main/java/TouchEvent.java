/** A touch rectangle registered with GameState.addButton; a tap on it hands its id to the screen. */
public final class TouchEvent {
    /**
     * x and y are the top-left corner; the area spans width by height from there.
     */
    final int x;
    final int y;
    final int width;
    final int height;
    final int id;
    final boolean onPress;

    TouchEvent(int x, int y, int width, int height, int id, boolean onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
        this.onPress = onPress;
    }
}
